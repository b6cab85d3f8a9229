/*
 * Opens a remote page from the "url" extra and watches where it navigates. A navigation whose
 * address starts with returnUrl ends the flow: queryOf turns that address's query string into
 * JSON, the static gmuCallback receives it, and the activity closes. queryOf is package-visible
 * and is also used by AllInPayCMBWebViewActivity.
 */
package com.wellebex.fzfb;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.JSAPI.CommonCallback;
import com.wellebex.view.TitleView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用 WebView：打开 url；页面跳到 returnUrl 时把该地址的参数（JSON）交给 gmuCallback.callCommonWebViewCallback
 * 并关闭。
 */
public class CommonWebViewActivity extends Activity {

    /**
     * Static, so the caller sets it before launch; when it is null, the return address still
     * closes the page, just without reporting.
     */
    public static CommonCallback gmuCallback;
    private String returnUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        returnUrl = getIntent().getStringExtra("returnUrl");

        TitleView title = (TitleView) findViewById(R.id.title);
        title.getLy_title_left_2().setVisibility(View.VISIBLE);
        title.getLy_title_left_2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the return address itself. An
                // empty returnUrl disables the check entirely.
                if (!TextUtils.isEmpty(returnUrl) && url.startsWith(returnUrl)) {
                    if (gmuCallback != null) {
                        gmuCallback.callCommonWebViewCallback(queryOf(url));
                    }
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /** The query parameters of url as a JSON object. */
    static JSONObject queryOf(String url) {
        JSONObject json = new JSONObject();
        Uri uri = Uri.parse(url);
        // Each distinct key appears once. For a repeated key, getQueryParameter gives the first
        // value, so a=1&a=2 yields {"a":"1"}. An address with no query gives an empty object.
        for (String key : uri.getQueryParameterNames()) {
            try {
                json.put(key, uri.getQueryParameter(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
