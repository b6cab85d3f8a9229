/*
 * Full-screen page that shows a web address, such as a privacy or registration agreement, under a
 * title bar with a back button. startActivity packs the address and title into the intent, and
 * onCreate reads them back to set the title and load the page.
 */
package com.wellebex.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

import com.wellebex.base.BaseActivity;

/**
 * 显示隐私协议、注册协议网页
 */
public class PrivacyWebViewActivity extends BaseActivity {

    /**
     * The "url" and "title" extras are the keys onCreate reads back, so both sides must change
     * together.
     */
    public static void startActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, PrivacyWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_webview);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        // The activity itself handles the click; onClick finishes it when the back area is tapped.
        findViewById(R.id.ly_back).setOnClickListener(this);
        WebView webView = findViewById(R.id.webView);
        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ly_back) {
            finish();
        }
    }
}
