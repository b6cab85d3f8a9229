/*
 * Shows payment HTML passed in through the intent rather than a remote address, and watches every
 * navigation the page starts. When a navigation's address begins with pageUrl,
 * CommonWebViewActivity.queryOf turns its query string into JSON, the static gmuCallback receives
 * it, and the screen closes. Other navigations load normally. The caller must set gmuCallback
 * before starting the activity; otherwise the result is dropped and the screen just closes.
 */
package com.wellebex.fzfb;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.JSAPI.CommonCallback;
import com.wellebex.view.TitleView;

/**
 * 加载 html 内容（通联支付的招商银行页面）的 WebView；页面跳到 pageUrl 时把该地址的参数（JSON）交给
 * gmuCallback.callAllInPayCMBWebViewCallback 并关闭。
 */
public class AllInPayCMBWebViewActivity extends Activity {

    /**
     * Static and shared across instances: the caller assigns it before launch, and whatever value
     * it holds when the redirect happens is the one used.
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
                finish();
            }
        });
        String titleColor = getIntent().getStringExtra("titleColor");
        if (!TextUtils.isEmpty(titleColor)) {
            // A color given without '#' gets one added, so "1E90FF" and "#1E90FF" both work.
            title.setbgcolor(Color.parseColor(titleColor.startsWith("#") ? titleColor : "#" + titleColor));
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This is a prefix match. With pageUrl P, a move to P?code=0&msg=ok hands over
                // {"code":"0","msg":"ok"} and returns true so the WebView does not load it. An
                // empty pageUrl intercepts nothing.
                if (!TextUtils.isEmpty(pageUrl) && url.startsWith(pageUrl)) {
                    if (gmuCallback != null) {
                        gmuCallback.callAllInPayCMBWebViewCallback(CommonWebViewActivity.queryOf(url));
                    }
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("html"), "text/html", "utf-8", null);
    }
}
