/*
 * Opens the "url" extra in a WebView, and the screen ends in one of two ways. A navigation whose
 * address begins with pageUrl is intercepted: the full address goes to
 * gmuCallback.unionPayCallback and the screen closes without payCallback. Otherwise, the title's
 * back button and the system back both run onBackPressed, which fires payCallback before closing.
 */
package com.wellebex.fzfb;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.JSAPI.CommonCallback;
import com.wellebex.view.TitleView;

/**
 * 银联认证页：WebView 打开 url；页面跳到 pageUrl 时把该地址（带认证结果参数）交给 gmuCallback.unionPayCallback
 * 并关闭；返回则以 payCallback 告诉调用页回到首页。
 */
public class WebViewActivity extends Activity {

    /**
     * Static and set by the caller before launch; when it is null, both exits just close the
     * screen.
     */
    public static CommonCallback gmuCallback;
    private String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        pageUrl = getIntent().getStringExtra("pageUrl");

        TitleView title = (TitleView) findViewById(R.id.title);
        title.getTitleTV().setText(getIntent().getStringExtra("title"));
        title.getTitleTV().setVisibility(View.VISIBLE);
        title.getLy_title_left_2().setVisibility(View.VISIBLE);
        title.getLy_title_left_2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(pageUrl) && url.startsWith(pageUrl)) {
                    if (gmuCallback != null) {
                        // Unlike the other web pages, this passes the raw address, not a JSON
                        // object of its query.
                        gmuCallback.unionPayCallback(url);
                    }
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Runs for every exit by back key or title button, so leaving by hand always reports
        // payCallback.
        if (gmuCallback != null) {
            gmuCallback.payCallback();
        }
        finish();
    }
}
