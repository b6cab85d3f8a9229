/*
 * Shows a titled WebView that first loads a local asset page and, once that page finishes, calls
 * its JavaScript function goCMBNewPage with the "url" and "jsonRequestData" intent extras. Every
 * navigation is intercepted: reaching exactly pageUrl invokes the static gmuCallback and closes
 * the screen, and any other URL is loaded into the same view. Leaving by the title's left button
 * or the back key closes the screen. When the screen was opened with isSplash, leaving first opens
 * either the guard screen or the main gmu page, based on the "isFirst" preference. Downloads are
 * passed to another app through an ACTION_VIEW intent.
 */
package com.wellebex.fzfb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

import com.wellebex.cache.ACache;
import com.wellebex.common.JSAPI.CommonCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.wellebex.view.TitleView;

import org.json.JSONObject;

public class WebViewCMBActivity extends Activity implements View.OnClickListener {

    private LinearLayout base_left_iv;
    private TitleView title;
    private WebView webView;
    /**
     * Read from the "isSplash" extra; when true, leaving this screen also starts the next screen
     * of the app through entryGmu.
     */
    private boolean isSplash = false;
    private Context mContext = null;
    private TextView base_title_tv;
    /**
     * Static, so one callback is shared by every instance; it must be assigned before the return
     * URL is reached, because it is called without a null check.
     */
    public static CommonCallback gmuCallback;
    /**
     * The return URL, compared by exact string equality in shouldOverrideUrlLoading.
     */
    private String pageUrl = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mContext = this;
        isSplash =getIntent().getBooleanExtra("isSplash", false);
        pageUrl = getIntent().getStringExtra("pageUrl");

        // findView must run first, because init uses the title and webView fields that findView
        // assigns.
        findView();
        init();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //设置沉浸式状态栏
    }

    public void findView() {
        title = (TitleView) findViewById(R.id.title);
        webView = (WebView) findViewById(R.id.webView);
        //webView 浏览器默认放大倍数的大小设置
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        // The later call wins, so the layout algorithm in effect is NARROW_COLUMNS.
        webSettings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
        // Together with overview mode, a wide viewport lets a page wider than the screen be zoomed
        // out to fit its width.
        webSettings.setUseWideViewPort(true);
        //webView 设置能够解析Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        //支持webview放大缩小图片
        webView.getSettings().setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);//自适应内容
    }

    public void init() {
        // Assumes the activity was started with extras; this bundle is final so the WebViewClient
        // below can read "url" and "jsonRequestData" from it later.
        final Bundle bundle = getIntent().getExtras();
        pageUrl = bundle.getString("pageUrl");
        title.getTitleTV().setText(bundle.getString("title"));
        title.getTitleTV().setVisibility(View.VISIBLE);
        title.getLy_title_left_2().setVisibility(View.VISIBLE);
        title.getLy_title_left_2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String titleColor=bundle.getString("titleColor");
        // An empty or absent color leaves the title background untouched; an invalid value makes
        // Color.parseColor throw IllegalArgumentException.
        if(!TextUtils.isEmpty(titleColor)){
            // the documented value has no '#' ("FFFFFF")
            title.setbgcolor(Color.parseColor(titleColor.startsWith("#") ? titleColor : "#" + titleColor));
        }
        webView.loadUrl("file:///android_asset/jumpPage.html");// 本地html跳转页
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only an exact match ends the flow; a URL that differs in any character, such as
                // an extra query parameter, is loaded normally instead.
                if(url.equals(pageUrl)){
                    gmuCallback.callCMBWebViewCallback();
                    finish();
                }else{
                    view.loadUrl(url);
                }
                // Returning true in both branches tells the WebView not to load the URL itself, so
                // the else branch is what keeps other links working.
                return true;
            }
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(url.indexOf("jumpPage.html")>0){
                    try {

                        // JSONObject.put with a null value removes the key, so an absent extra is
                        // simply left out of the object.
                        final JSONObject jsonObject=new JSONObject();
                        jsonObject.put("url", bundle.getString("url"));
                        jsonObject.put("jsonRequestData", bundle.getString("jsonRequestData"));

                        // Queues the script so it runs after this callback has returned.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Concatenation calls toString on the object, so the page receives
                                // a JSON literal such as
                                // goCMBNewPage({"url":"...","jsonRequestData":"..."}).
                                webView.loadUrl("javascript:goCMBNewPage(" + jsonObject + ")");
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });


        webView.setDownloadListener(new MyWebViewDownLoadListener());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Handles the ly_back view the same way as onBackPressed; other ids are ignored.
            case R.id.ly_back:
                if (isSplash) {
                    entryGmu();
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Assigns the two static key fields of Encrypt3Des and drops the cached "fundlist" entry, then
     * starts either the guard screen or the main gmu page.
     */
    private void entryGmu() {
        Encrypt3Des.sEncryptKey1 = "wellebex.";
        Encrypt3Des.sEncryptKey2 = "hybirdpf";
        ACache.get(this).remove("fundlist");

        SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
        // A missing "isFirst" preference counts as first run and leads to the guard screen.
        if (sp.getBoolean("isFirst", true)) {
            startActivity(new Intent(this,
                    GuardActivity.class));
        } else {
            GmuManager.getInstance().openGmu(this, "gmu://main", null, null);
        }
    }

    @Override
    public void onBackPressed() {
        if (isSplash) {
            // The next screen is started before finish, so the app does not fall back to whatever
            // was below this activity.
            entryGmu();
        }
        finish();
    }

    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        //下载交给系统处理
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            // If no installed app handles the URL, startActivity throws ActivityNotFoundException.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

}
