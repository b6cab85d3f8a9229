/*
 * Hosts one mini-app page in a WebView, wiring resource interception, fullscreen video, JavaScript
 * bridges and script loading around it. bindLiteAppContext must run first, since it creates the
 * WebView and chooses a LoadScriptEngine by template version. Messages from the page template
 * arrive either as console lines prefixed "hal:"/"execute:" (version 100 only) or through the
 * templateBridge interface. Type "bridgeLoadFinish" marks the template ready, CSS and plugin-JS
 * load events update engine flags, and any other type becomes an event on the app's JS core
 * bridge. Page scripts are queued by the engine until its readiness flags allow them to run on the
 * main thread.
 */
package com.wellebex.miniapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ScreenUtils;
import com.wellebex.gmubase.webview.IConsoleMessage;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.ValueCallback;
import com.wellebex.gmubase.webview.chromeclient.GmuWebViewChromeClientProxy;
import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;
import com.wellebex.gmubase.webview.client.GmuWebViewClientProxy;
import com.wellebex.gmubase.webview.client.IWebViewClient;
import com.wellebex.gmubase.webview.manager.GmuWebViewManager;
import com.wellebex.miniapp.manager.LMAInterceptor;
import com.wellebex.miniapp.manager.LmaManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods read bindContext or mWebView, so they must only be called after bindLiteAppContext
 * and before destroy, which nulls both.
 */
public class LMAView {

  private static final String TAG = "LMAView";

  private static final String SCHEME_FILE = "file://";
  private static final String SCHEME_HTTP = "http";
  private static final String PREFIX_RELATIVE_PATH = "./";

  private LMAContext bindContext;
  private Context mContext;
  private IPageLoadCallback pageLoadCallback;
  private IWebviewLoadCallback webViewLoadCallback;
  private IWebviewInterface mWebView;
  /**
   * Starts true and is set only by setIsRequestOrientation, which probes the first video URL
   * requested; onShowCustomView reads it to decide on forcing landscape.
   */
  private boolean mVideoLandscape = true;
  /**
   * Chooses both the script engine and whether console messages are parsed as bridge commands.
   */
  private boolean is100Version;

  private Handler mainHandler = null;
  private String mSyncResult = null;
  private boolean loadedVconsole = false;

  // 模板页面预加载完成标识
  private boolean isPreloadTemplateFinish = false;
  // 是否已经加载完成小程序页面
  private boolean isMiniAppPageLoadFinish = false;
  // 小程序模板加载脚本引擎
  private LoadScriptEngine loadScriptEngine;
  private Object overlyView;
  /**
   * Shared by every instance; webViewExecuteScript posts through it so each script reaches the
   * WebView on the main looper.
   */
  private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

  /**
   * On "pageLoad" the flag is set before anything is notified, so a callback that queries
   * isMiniAppPageLoadFinish already sees true.
   */
  public void onEvent(LMAJSCoreEvent event) {
    Log.v(TAG, "onEvent,event type=" + event.getType());
    if (event.getType().equals("bridgeLoadFinish")) {
      // 模板加载完成事件，此处不做处理
    } else if (event.getType().equals("pageLoad")) {
      //页面加载完成
      isMiniAppPageLoadFinish = true;
      if (pageLoadCallback != null) {
        pageLoadCallback.onPageFinished();
      }
      // A local broadcast with action "pageLoad" lets receivers in the same process react without
      // holding a reference to this view.
      Intent intent = new Intent();
      intent.setAction("pageLoad");
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
      // Tells the JS core for this app that the page with this id and path is ready; throws if
      // called after destroy because bindContext is then null.
      LMAJSCoreManager.getInstance().getBridgeEventManager(bindContext.getBindAppID())
          .sendPageReady(bindContext.getPageInfo().getId(), bindContext.getCurPagePath());
    }
  }

  public void setPageLoadCallback(IPageLoadCallback pageLoadCallback) {
    this.pageLoadCallback = pageLoadCallback;
  }

  public IWebviewInterface getWebView() {
    return mWebView;
  }

  /**
   * Only valid between bindLiteAppContext and destroy, since mWebView is null outside that window.
   */
  public View getView() {
    return mWebView.getInflateView();
  }

  /**
   * bindContext is cleared first, so in-flight interception and bridge callbacks that test it for
   * null stop doing app-specific work. The WebView is detached from its parent before being
   * stopped and destroyed.
   */
  public void destroy() {
    bindContext = null;
    if (mWebView == null) {
      return;
    }

    ViewParent parent = mWebView.getParent();
    if (parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(mWebView.getInflateView());
    }

    mWebView.stopLoading();
    mWebView.clearCache(false);
    mWebView.removeAllViews();
    mWebView.destroy();
    mWebView = null;
  }

  /**
   * Must be the first call on a new instance: it creates the WebView, the script engine and every
   * client and bridge, then registers this view as the context's container.
   */
  public void bindLiteAppContext(LMAContext context) {
    bindContext = context;
    mContext = context.getPageContext();
    is100Version = LMATemplateManager.getInstance().is100Version(context.getBindAppID());
    mWebView = GmuWebViewManager.getInstance().createWebView(mContext);
    if (is100Version) {
      loadScriptEngine = new Version100LoadScriptEngine(mWebView, context.getBindAppID());
    } else {
      loadScriptEngine = new Version200LoadScriptEngine(mWebView);
    }
    //区分webview
    String ua = mWebView.getWebSettings().getUserAgentString();
    // Replaces the web marker in the user agent with the mini-app marker so page code can tell
    // this WebView apart from ordinary web pages.
    String userString = ua.replace("LightOS/web", "LightOS/MiniApp");
    mWebView.getWebSettings().setUserAgentString(userString);

    mWebView.setHorizontalScrollBarEnabled(false);
    mWebView.setVerticalScrollBarEnabled(false);
    if (Build.VERSION.SDK_INT >= 17) {
      // Lets media in the page start playing without a user tap.
      mWebView.getWebSettings().setMediaPlaybackRequiresUserGesture(false);
    }
    // 获取焦点
    mWebView.setFocusable(true);
    mWebView.setLongClickable(true);

    // 设置WebViewClient处理Url事件
    mWebView.setWebViewClient(new GmuWebViewClientProxy() {
      int videoWidth = 0;
      int videoHeight = 0;

      @Override
      public IWebViewClient.WebResourceResponseData shouldInterceptRequest(IWebviewInterface webView,
          String url) {
        // Both spellings are accepted because URL schemes may arrive in either case.
        if (url.startsWith("LightResource://") || url.startsWith("lightresource://")) {
          try {
            String newPath = getNewLightResourcePath(url);
            // A path whose decoded segments include ".." is not served from local storage and
            // falls through to default handling.
            if (containsParentSegment(newPath)) {
              return super.shouldInterceptRequest(webView, url);
            }
            String filePath = GmuUtils.getLightResourceFilePath(newPath);
            File file = new File(filePath);
            // The MIME type comes from the file extension and the stream is handed to the
            // response; a missing file or an IOException falls through to the default at the end.
            if (file.exists()) {
              FileInputStream in = new FileInputStream(file);
              return new IWebViewClient.WebResourceResponseData(
                  MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                      MimeTypeMap.getFileExtensionFromUrl(newPath)),
                  "UTF-8",
                  in);
            }
          } catch (IOException e) {
            e.printStackTrace();
          }

        } else if (isVideoUrl(url)) {
          // Does not intercept video; it only probes dimensions so fullscreen playback can pick an
          // orientation.
          setIsRequestOrientation(url);
        } else {
          if (url.startsWith(LMAView.SCHEME_FILE)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            // 判断是否为html，或js文件
            boolean isHtmlJsFile = false;
            // Integrity checks below are skipped for HTML and JS files; those still go through the
            // decrypted-content lookup further down.
            if ("html".equalsIgnoreCase(extension) || "js".equalsIgnoreCase(extension)) {
              isHtmlJsFile = true;
            }
            if (bindContext == null) {
              return super.shouldInterceptRequest(webView, url);
            }
            String mpKey = bindContext.getBindAppID();
            if (!isHtmlJsFile) {
              // Checks run asynchronously and do not block the request; a result code of 0 only
              // recovers a dialog, and the request continues to be served whatever the outcome.
              if (LMAInterceptor.getInstance().checkSubPackResource(mpKey, url)) {
                // 分包资源
                String subPackKey = LMAInterceptor.getInstance().getSubPackKeyByUrl(mpKey, url);
                // Package type 2 checks the sub-package resource file by file; type 1 checks the
                // whole sub-package once checkSubMiniFile reports it has not yet been verified.
                if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 2) {
                  if (LMAInterceptor.getInstance().needMiniCheckSafe(mpKey, url)) {
                    LMAInterceptor.getInstance().interceptFile(mpKey, url, new IInterceptListener() {
                      @Override
                      public void onComplete(int pResultCode, String pMessage) {
                        if (pResultCode == 0) {
                          // 检验通过，recover弹出的dialog
                          LMAInterceptor.getInstance().reCoverCompleteDialog(mpKey);
                        }
                      }
                    });
                  }
                } else if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 1) {
                  if (!LMAInterceptor.getInstance()
                      .checkSubMiniFile(mpKey, subPackKey, url)) {
                    LMAInterceptor.getInstance().interceptSubPack(mpKey, subPackKey, url, new IInterceptListener() {
                      @Override
                      public void onComplete(int pResultCode, String pMessage) {
                        if (pResultCode == 0) {
                          // 检验通过，recover弹出的dialog
                          LMAInterceptor.getInstance().reCoverCompleteDialog(mpKey);
                        }
                      }
                    });
                  }
                }
              } else if (LMAInterceptor.getInstance().needMiniCheckSafe(mpKey, url)) {
                // 校验主包
                LMAInterceptor.getInstance().interceptFile(mpKey, url, new IInterceptListener() {
                  @Override
                  public void onComplete(int pResultCode, String pMessage) {
                    if (pResultCode == 0) {
                      LMAInterceptor.getInstance().reCoverCompleteDialog(mpKey);
                    }
                  }
                });
              }
            }
          }
          String content = bindContext != null ? LMAInterceptor.getInstance()
                  .getDecryptContentByUrl(bindContext.getBindAppID(), url) : "";
          // Non-empty decrypted content is served from memory with the MIME type taken from the
          // URL extension.
          if (!TextUtils.isEmpty(content)) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
            IWebViewClient.WebResourceResponseData data = new IWebViewClient.WebResourceResponseData(
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(url)), "UTF-8", inputStream);
            return data;
          }
        }

        return super.shouldInterceptRequest(webView, url);
      }

      // Both prefix checks match at index 0 because startsWith already succeeded there, so the
      // substring starts at 0.
      private String getNewLightResourcePath(String path) {
        int startIndex = 0;
        if (path.startsWith("LightResource://")) {
          startIndex = path.indexOf("LightResource://");
        } else if (path.startsWith("lightresource://")) {
          startIndex = path.indexOf("lightresource://");
        }
        return path.substring(startIndex);
      }

      // Decoding first means encoded dots count too: "a/%2E%2E/b" decodes to "a/../b", whose
      // middle segment is "..". Both slash and backslash split segments.
      private boolean containsParentSegment(String path) {
        String decoded = Uri.decode(path);
        for (String segment : decoded.split("[/\\\\]")) {
          if ("..".equals(segment.trim())) {
            return true;
          }
        }
        return false;
      }

      private boolean isVideoUrl(String url) {
        String[] videoFormat = {".mp4", ".flv", ".avi", ".3gp", ".avi", ".webm", ".ts",
            ".ogv", ".m3u8", ".asf", ".wmv", ".rm", ".rmvb", ".mov", ".mkv", ".swf"};
        if (url != null) {
          String logicPath = url;
          String params = "";
          if ((url.startsWith("http") || url.startsWith("https"))) {
            int index = url.indexOf("?");
            // index > 0 skips a URL with no "?"; other schemes keep the whole URL as the path and
            // an empty query.
            if (index > 0) {
              params = url.substring(index);
              logicPath = url.substring(0, index);
            }
          }
          for (String aVideoFormat : videoFormat) {
            if (logicPath.toLowerCase().endsWith(aVideoFormat) || params.toLowerCase()
                .contains(aVideoFormat)) {
              return true;
            }
          }
        }
        return false;
      }

      // Synchronized so concurrent requests don't both probe; once both sizes are positive later
      // calls return at once.
      private synchronized void setIsRequestOrientation(String videoUrl) {
        if (videoWidth > 0 && videoHeight > 0) {
          return;
        }
        MediaPlayer mediaPlayer = null;
        try {
          mediaPlayer = MediaPlayer.create(mContext, Uri.parse(videoUrl));
          if (mediaPlayer != null) {
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
          }
        } catch (Exception e) {
          LogUtils.i("WebGMUFragment", "该格式视频不支持");
        } finally {
          if (mediaPlayer != null) {
            mediaPlayer.release();
          }
        }
        // 1920x1080 gives landscape; a failed probe leaves 0x0, and 0 > 0 is false, so orientation
        // becomes portrait.
        mVideoLandscape = videoWidth > videoHeight;
      }

      @Override
      public void onPageFinished(IWebviewInterface webView, String url) {
        super.onPageFinished(webView, url);
      }
    });

    mWebView.setWebChromeClient(new GmuWebViewChromeClientProxy() {
      @Override
      public boolean onGmuConsoleMessage(
          IConsoleMessage consoleMessage) {
        String message = consoleMessage.message();
        // Only logged, and the message is still consumed below.
        if (message.startsWith("Uncaught ReferenceError:")) {
          Log.e(TAG, message);
        }
        if (is100Version) {
          // Strips the 4-character "hal:" prefix; the rest must be a JSON object. CSS, JS and
          // template-ready types are handled here on this thread, others go to a ConsoleEventTask
          // on the thread pool. Invalid JSON is printed and swallowed.
          if (message.startsWith("hal:")) {
            String halScript = message.substring(4);
            try {
              JSONObject halJson = new JSONObject(halScript);
              if (handleHalLocal(halJson)) {
                return true;
              }
              new ConsoleEventTask(context, halJson)
                  .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            return true;
          }

          // Strips the 8-character "execute:" prefix and runs the rest on the app's JS core
          // bridge, if one exists.
          if (message.startsWith("execute:")) {
            String executeScript = message.substring(8);
            if (TextUtils.isEmpty(executeScript)) {
              return true;
            }
            if (LMAJSCoreManager.getInstance().getBridge(bindContext.getBindAppID()) != null) {
              LMAJSCoreManager.getInstance().getBridge(bindContext.getBindAppID())
                  .executeScript(executeScript);
            }
          }
        }
        // Every console message is reported as handled, including those of non-100 versions.
        return true;
      }

      // Non-null while a fullscreen view is shown; this state guards against a second concurrent
      // show.
      private View mCustomView;
      private IWebChromeClient.CustomViewCallback mCustomViewCallback;
      private int mOriOrientation;

      @Override
      public void onShowCustomView(View view, IWebChromeClient.CustomViewCallback callback) {
        // Only one fullscreen view at a time: a second request is refused by hiding it
        // immediately.
        if (mCustomView != null) {
          callback.onCustomViewHidden();
          return;
        }
        WeakReference<Activity> curActivity = new WeakReference<Activity>(
            HybridCore.getInstance().getMiniAppPageManager(bindContext.getBindAppID())
                .getCurrentActivity());

        // Saved so onGmuHideCustomView can restore it when fullscreen ends.
        mOriOrientation = curActivity.get().getResources().getConfiguration().orientation;

        mCustomView = view;
        mCustomView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Opaque black background covers the page behind the video.
        mCustomView.setBackgroundColor(0xff000000);
        ViewGroup decorView = (ViewGroup) curActivity.get().getWindow().getDecorView();
        decorView.addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        mCustomViewCallback = callback;
        // Landscape is forced only for videos probed as wider than tall and when the current
        // orientation is known.
        if (mVideoLandscape && mOriOrientation != Configuration.ORIENTATION_UNDEFINED) {
          curActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        ScreenUtils.hideNavKey(curActivity.get());
      }

      // The view is removed from the parent it was added to, the activity decor.
      // onCustomViewHidden is called once here.
      @Override
      public void onGmuHideCustomView() {
        if (mCustomViewCallback != null) {
          mCustomViewCallback.onCustomViewHidden();
        }
        mCustomView.setVisibility(View.GONE);
        ViewGroup viewGroup = (ViewGroup) mCustomView.getParent();
        if (viewGroup != null) {
          viewGroup.removeView(mCustomView);
        }
        WeakReference<Activity> curActivity = new WeakReference<Activity>(
            HybridCore.getInstance().getMiniAppPageManager(bindContext.getBindAppID())
                .getCurrentActivity());
        // Orientation is restored only when it differs from the saved value.
        if (curActivity.get().getResources().getConfiguration().orientation != mOriOrientation) {
          curActivity.get().setRequestedOrientation(mOriOrientation);
        }
        ScreenUtils.showNavKey(curActivity.get());
        mCustomView = null;
      }
    });

    // Under "callnativemethod" the page can call the annotated methods of this class:
    // handleBackButtonEvent, reloadCurrentPage and vconsole.
    mWebView.addJavascriptInterface(this, "callnativemethod");
    // A separate object under "templateBridge" exposes hal and execute, the same commands the
    // version-100 console path handles.
    mWebView.addJavascriptInterface(new TemplateBridge(this), "templateBridge");
    ViewGroup.LayoutParams webviewParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mWebView.setLayoutParams(webviewParams);

    context.setContainer(this);
  }

  /**
   * Static nested class holding an explicit reference, so page code reaches the view only through
   * these two annotated methods.
   */
  private static class TemplateBridge {

    private LMAView lmaView;

    public TemplateBridge(LMAView view) {
      lmaView = view;
    }

    @JavascriptInterface
    public void hal(String content) {
      try {
        JSONObject jsonObject = new JSONObject(content);
        String type = jsonObject.optString("type");
        if ("onCssLoad".equals(type) || "onCssLoadError".equals(type)) {
          LogUtils.d("miniapp_debug" + lmaView.mWebView.hashCode(),
              "LmaView onCssFinish msg " + type);
          String finishStyle = JSONUtil.getJsonData(jsonObject, "data.path", "").toString();
          // The path is read from the nested "data.path" key, defaulting to an empty string.
          lmaView.loadScriptEngine.onCssLoadFinish(finishStyle);
        } else if ("bridgeLoadFinish".equals(type)) {
          //小程序模板加载完成事件
          lmaView.loadScriptEngine.setTemplateLoadFinish(true);
          lmaView.loadVConsoleWithConfig();
          lmaView.isPreloadTemplateFinish = true;
        } else if ("onJsLoad".equals(type) || "onJsLoadError".equals(type)) {
          JSONObject dataObj = jsonObject.optJSONObject("data");
          String path = dataObj.optString("path");
          // Load and error events both count as finished, so a failing plugin script does not hold
          // the queue forever.
          lmaView.loadScriptEngine
              .setPluginJsLoadFinish(true, String.format("addJsNative('%s')", path));
        } else {
          new ConsoleEventTask(lmaView.getBindContext(), jsonObject)
              .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }

    @JavascriptInterface
    public void execute(String content) {
      if (!TextUtils.isEmpty(content)) {
        if (LMAJSCoreManager.getInstance().getBridge(lmaView.getBindContext().getBindAppID())
            != null) {
          LMAJSCoreManager.getInstance().getBridge(lmaView.getBindContext().getBindAppID())
              .executeScript(content);
        }
      }
    }

  }

  public LMAContext getBindContext() {
    return bindContext;
  }

  /**
   * 预加载模板文件
   */
  public void preloadTemplate() {
    // An empty URL means no template is configured, and nothing is loaded.
    String url = LMATemplateManager.getInstance().getPreloadTemplateUrl();
    if (TextUtils.isEmpty(url)) {
      return;
    }
    mWebView.loadUrl(SCHEME_FILE + url);
  }

  public void setNativeMethod(INativeMethod method) {
    this.nativeMethod = method;
  }


  @JavascriptInterface
  public void handleBackButtonEvent(String returnStr) {
    if (nativeMethod != null) {
      nativeMethod.handleBackButtonEventCallBack(returnStr);
    }
  }

  @JavascriptInterface
  public void reloadCurrentPage() {
    if (nativeMethod != null) {
      nativeMethod.reloadCurrentPage();
    }
  }

  @JavascriptInterface
  public void vconsole(String content) {
    try {
      JSONObject jsonObject = new JSONObject(content);
      String type = jsonObject.optString("type");
      LmaManager manager = LmaManager.getInstance(bindContext.getBindAppID());
      if ("clear".equals(type) && manager.isDebugGlobalLog()) {
        manager.clearCacheLog();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  public interface INativeMethod {

    void handleBackButtonEventCallBack(String returnStr);


    void reloadCurrentPage();
  }

  /**
   * Set by setNativeMethod; null until then, in which case the back and reload calls do nothing.
   */
  private INativeMethod nativeMethod;

  /**
   * 加载小程序css
   */
  public void loadCss(String... cssPaths) {
    // Delegates to the engine, which defers the CSS until the template is ready.
    loadScriptEngine.loadCss(cssPaths);
  }

  /**
   * 获取已经加载的CSS
   */
  public String[] getLoadedCssPaths() {
    return loadScriptEngine.getLoadedCssPaths();
  }

  /**
   * Queued by the engine until it is ready. In global-log debug mode, scripts that print to
   * vConsole are also recorded under this page's id so loadAllLogsToVConsole can replay them.
   */
  public void evaluateJavaScript(String script) {
    loadScriptEngine.evaluateJavascript(script);
    if (LmaManager.getInstance(bindContext.getBindAppID()).isDebugGlobalLog() && script.startsWith("window.vConsole.printLogs")) {
      LmaManager.getInstance(bindContext.getBindAppID()).recordLog(script, bindContext.getPageInfo().getId());
    }
  }

  public void evaluatePluginJavaScript(String script) {
    loadScriptEngine.evaluatePluginJavascript(script);
  }

  public boolean isMiniAppPageLoadFinish() {
    return isMiniAppPageLoadFinish;
  }

  /**
   * vConsole is initialised at most once, when debug mode is on. While the flag stays set and
   * debug mode is off, each call sends the destroy script again.
   */
  public void loadVConsoleWithConfig() {
    if (!loadedVconsole && LmaManager.getInstance(bindContext.getBindAppID()).isDebugMode()) {
      String script = "window.vConsole.initVConsole();";
      webViewExecuteScript(mWebView, script);
      loadedVconsole = true;
    }
    if (loadedVconsole && !LmaManager.getInstance(bindContext.getBindAppID()).isDebugMode()) {
      // 销毁vconsole
      String script = "window.vConsole.destroy();";
      webViewExecuteScript(mWebView, script);
    }
  }

  /**
   * The console is cleared before the page's cached log script is replayed so earlier entries are
   * not shown twice. The replay goes through the engine and may be queued.
   */
  public void loadAllLogsToVConsole() {
    LmaManager M = LmaManager.getInstance(bindContext.getBindAppID());
    if (M.isDebugGlobalLog()) {
      String logs = M.getCacheLogScript(bindContext.getPageInfo().getId());
      if (!TextUtils.isEmpty(logs)) {
        clearVConsoleLog();
        loadScriptEngine.evaluateJavascript(logs);
      }
    }
  }

  public void clearVConsoleLog() {
    String script = "console.clear();";
    webViewExecuteScript(mWebView, script);
  }

  /**
   * Sends a hide command, only in debug mode.
   */
  public void hideVConsole() {
    if (LmaManager.getInstance(bindContext.getBindAppID()).isDebugMode()) {
      String script = "window.vConsole.hide();";
      webViewExecuteScript(mWebView, script);
    }
  }

  /**
   * Returns true when the message type was handled here, so the caller skips forwarding it to the
   * JS core as an event.
   */
  private boolean handleHalLocal(JSONObject halJson) {
    String type = halJson.optString("type");
    if ("onCssLoad".equals(type) || "onCssLoadError".equals(type)) {
      LogUtils.d("miniapp_debug" + mWebView.hashCode(), "LmaView onCssFinish msg " + type);
      String finishStyle = JSONUtil.getJsonData(halJson, "data.path", "").toString();
      loadScriptEngine.onCssLoadFinish(finishStyle);
      return true;
    } else if ("bridgeLoadFinish".equals(type)) {
      loadScriptEngine.setTemplateLoadFinish(true);
      loadVConsoleWithConfig();
      isPreloadTemplateFinish = true;
      return true;
    } else if ("onJsLoad".equals(type) || "onJsLoadError".equals(type)) {
      JSONObject dataObj = halJson.optJSONObject("data");
      String path = dataObj.optString("path");
      loadScriptEngine.setPluginJsLoadFinish(true, String.format("addJsNative('%s')", path));
      return true;
    }
    return false;
  }

  public void setOverlyView(Object overlyView) {
    this.overlyView = overlyView;
  }

  public Object getOverlyView() {
    return this.overlyView;
  }

  /**
   * Runs with no result callback.
   */
  private static void webViewExecuteScript(IWebviewInterface webView, String script) {
    webViewExecuteScript(webView, script, null);
  }

  private static void webViewExecuteScript(
      final IWebviewInterface webView,
      final String script,
      final ValueCallback<String> callback
  ) {
    // Posted to the main looper whatever the calling thread; API 19+ uses evaluateJavascript,
    // older versions fall back to a javascript: URL with no result.
    mainThreadHandler.post(
        new Runnable() {
          @Override
          public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              LogUtils.d("miniapp_debug", "lmaView 执行" + script);
              webView.evaluateJavascript(script, callback);
            } else {
              webView.loadUrl("javascript:" + script);
            }
          }
        });
  }

  /**
   * Gates page scripts on readiness flags. cssLoadFinish and templateLoadFinish start false and
   * pluginJsLoadFinish starts true, so scripts queue until the template and CSS report ready.
   */
  private abstract static class LoadScriptEngine {

    protected boolean cssLoadFinish;
    protected boolean templateLoadFinish;
    protected IWebviewInterface webView;
    protected boolean pluginJsLoadFinish = true;
    protected int miniAppPackageType;

    public void setCssLoadFinish(boolean loadFinish) {
      cssLoadFinish = loadFinish;
    }

    public void setTemplateLoadFinish(boolean loadFinish) {
      templateLoadFinish = loadFinish;
    }

    public void setPluginJsLoadFinish(boolean loadFinish, String pScript) {
      // pScript is not used at this level.
      pluginJsLoadFinish = loadFinish;
    }

    public abstract void loadCss(String... cssPaths);

    public abstract void evaluateJavascript(String script);

    /**
     * No-op unless a subclass overrides it; only the version 200 engine does.
     */
    public void evaluatePluginJavascript(String script) {
    }


    public LoadScriptEngine(IWebviewInterface webView) {
      this.webView = webView;
    }

    public LoadScriptEngine(IWebviewInterface webView, int miniAppPackageType) {
      this.webView = webView;
      this.miniAppPackageType = miniAppPackageType;
    }

    public String[] getLoadedCssPaths() {
      return null;
    }

    public void onCssLoadFinish(String pRelativeUrl) {
    }

    public abstract void release();
  }

  /**
   * Engine for version 100 templates. cssMap caches escaped CSS file contents by path, and its
   * "hasCache" key holds a CSS script waiting for the template to finish loading.
   */
  private static class Version100LoadScriptEngine extends LoadScriptEngine {

    private HashMap<String, String> cssMap = new HashMap<>();
    private ConcurrentLinkedQueue<String> scriptBuffer = new ConcurrentLinkedQueue<>();
    private String mpKey;
    private String[] loadedCssPaths;

    public Version100LoadScriptEngine(IWebviewInterface view, String pmpKey) {
      super(view);
      mpKey = pmpKey;
    }

    /**
     * Replays the pending CSS script first, then flushes queued page scripts with an empty call.
     */
    @Override
    public void setTemplateLoadFinish(boolean loadFinish) {
      super.setTemplateLoadFinish(loadFinish);
      if (cssMap.containsKey("hasCache")) {
        evaluateScript(cssMap.get("hasCache"));
        cssMap.remove("hasCache");
      }
      evaluateJavascript("");
    }

    /**
     * Only the first path is used. Package type 3 adds the stylesheet by path; other types read
     * the file and inline its content.
     */
    @Override
    public void loadCss(String... cssPaths) {
      loadedCssPaths = cssPaths;
      String styleSource = cssPaths[0];
      String script;
      if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 3) {
        script = "addCssNative('" + styleSource + "')";
      } else {
        String content;
        if (cssMap.containsKey(styleSource)) {
          content = cssMap.get(styleSource);
        } else {
          content = GmuUtils.readFileFromStorage(webView.getContext(),
              styleSource);
          if (!TextUtils.isEmpty(content)) {
            // Escapes backslashes, drops CR/LF and escapes both quote kinds so the content fits in
            // a single-quoted JS string: a:"b" becomes a:\"b\".
            content = content.replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\r|\n", "")
                .replaceAll("\"", "\\\\\"")
                .replaceAll("'", "\\\\'");
            cssMap.put(styleSource, content);
          }
        }
        script = "addCssNativeSource('" + content + "',{type:'content',fileName:'app.miniapp.css'})";
      }
      // CSS counts as loaded as soon as its script is built; this engine does not wait for a CSS
      // load event.
      setCssLoadFinish(true);
      if (templateLoadFinish) {
        evaluateScript(script);
        evaluateJavascript("");
      } else {
        // Only one pending CSS script is kept; a later call before the template is ready
        // overwrites it.
        cssMap.put("hasCache", script);
      }
    }

    @Override
    public String[] getLoadedCssPaths() {
      return loadedCssPaths;
    }

    /**
     * An empty script is a pure flush: queued scripts run in insertion order, and the empty script
     * itself is never queued.
     */
    @Override
    public void evaluateJavascript(String script) {
      if (cssLoadFinish && templateLoadFinish) {
        if (!scriptBuffer.isEmpty()) {
          while (!scriptBuffer.isEmpty()) {
            String content = scriptBuffer.poll();
            evaluateScript(content);
          }
        }
        if (!TextUtils.isEmpty(script)) {
          evaluateScript(script);
        }
      } else {
        if (!TextUtils.isEmpty(script)) {
          scriptBuffer.add(script);
        }
      }
    }

    /**
     * Posted to the view first, then posted again to the main looper by webViewExecuteScript.
     */
    private void evaluateScript(final String script) {
      if (webView != null) {
        webView.post(new Runnable() {
          @Override
          public void run() {
            webViewExecuteScript(webView, script);
          }
        });

      }
    }

    @Override
    public void release() {
      if (scriptBuffer != null && !scriptBuffer.isEmpty()) {
        scriptBuffer.clear();
      }
    }
  }

  /**
   * Engine for version 200 templates. Page scripts wait on three flags, and all state below is
   * guarded by lock so bridge callbacks and loading calls don't interleave.
   */
  private static class Version200LoadScriptEngine extends LoadScriptEngine {

    private ConcurrentLinkedQueue<String> scriptBuffer = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<String> pluginScriptBuffer = new ConcurrentLinkedQueue<>();
    private String[] prepareCssPathArray = null;
    private String[] loadedCssPathArray = null;
    // css加载map，key为需要加载的css路径名称，value为css是否加载完成，用于处理模板css不满足需要加载问题
    private HashMap<String, Boolean> cssLoadMap = new HashMap<>();
    // 尚未加载完成的插件js数量，归零后设置pluginJsLoadFinish
    private int loadedPluginJsCount = 0;
    /**
     * Remembers every plugin script ever requested so the same script text is not run twice by
     * this engine.
     */
    private HashMap<String, String> loadedPluginJsMap = new HashMap<>();
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();

    public Version200LoadScriptEngine(IWebviewInterface view) {
      super(view);
    }

    /**
     * Before the template is ready the latest paths are only remembered, each call replacing the
     * last. After that, the first call adds every stylesheet, and later calls apply only the
     * differences.
     */
    @Override
    public void loadCss(String... cssPaths) {
      synchronized (lock) {
        if (templateLoadFinish) {

          if (loadedCssPathArray != null && loadedCssPathArray.length > 0) {
            LogUtils.d("miniapp_debug",
                "比较css " + " 已加载css：" + Arrays.toString(loadedCssPathArray) + "   目标加载：" +
                    Arrays.toString(cssPaths));
            ArrayList<String> diffList = cssDiffUtil(cssPaths, loadedCssPathArray, cssLoadMap);
            // Same set as before: nothing is sent and the flags are unchanged.
            if (diffList.isEmpty()) {
              LogUtils.d("miniapp_debug" + webView.hashCode(), "LmaView 加载新的css无差异");
              return;
            }
            int addCssCount = 0;
            for (String script : diffList) {
              if (script.contains("addCssNative")) {
                addCssCount++;
              }
              evaluateScript(script);
            }
            // Any added stylesheet blocks page scripts until onCssLoadFinish sees it loaded; a
            // diff that only removes stylesheets leaves the flag unchanged.
            if (addCssCount > 0) {
              setCssLoadFinish(false);
            }
            LogUtils.d("miniapp_debug" + webView.hashCode(),
                "LmaView 差异化改动，校正 " + cssLoadMap.toString());
            loadedCssPathArray = cssPaths;
          } else {
            // First load after the template is ready: each stylesheet is requested and tracked as
            // not yet loaded.
            loadedCssPathArray = new String[cssPaths.length];
            for (int i = 0; i < cssPaths.length; i++) {
              String script = getAddCssScript(cssPaths[i]);
              LogUtils.d("miniapp_debug" + webView.hashCode(), "LmaView loadCss " + script);
              evaluateScript(script);
              loadedCssPathArray[i] = cssPaths[i];
              cssLoadMap.put(getRightProtocolCssPath(cssPaths[i]), false);
            }
          }
        } else {
          LogUtils.d("miniapp_debug" + webView.hashCode(),
              "LmaView loadCss 模板库没有加载完，缓存css");
          prepareCssPathArray = cssPaths;
        }


      }
    }

    //比较差异化的css变动
    private ArrayList<String> cssDiffUtil(String[] mustLoadCss, String[] loadedCssArray, HashMap<String, Boolean> cssLoadMap) {
      ArrayList<String> scriptList = new ArrayList<>();
      if (mustLoadCss == null || mustLoadCss.length == 0) {
        return scriptList;
      }
      //需要加载的css
      for (String mustLoadCssPath : mustLoadCss) {
        if (TextUtils.isEmpty(mustLoadCssPath)) {
          continue;
        }
        boolean exist = false;
        //比较已经加载的css
        for (String loadedCssPath : loadedCssArray) {
          if (TextUtils.isEmpty(loadedCssPath)) {
            continue;
          }
          if (loadedCssPath.equals(mustLoadCssPath)) {
            exist = true;
          }
        }
        //该css路径未加载过
        if (!exist) {
          scriptList.add(getAddCssScript(mustLoadCssPath));
          cssLoadMap.put(getRightProtocolCssPath(mustLoadCssPath), false);
        }
      }
      for (String loadedCssPath : loadedCssArray) {
        if (TextUtils.isEmpty(loadedCssPath)) {
          continue;
        }
        boolean exist = false;
        //比较需要加载的css
        for (String mustLoadCssPath : mustLoadCss) {
          if (TextUtils.isEmpty(mustLoadCssPath)) {
            continue;
          }
          if (mustLoadCssPath.equals(loadedCssPath)) {
            exist = true;
          }
        }
        //该css路径已不再需要，移除
        if (!exist) {
          scriptList.add(getRemoveCssScript(loadedCssPath));
          cssLoadMap.remove(getRightProtocolCssPath(loadedCssPath));
        }
      }
      return scriptList;
    }

    private String getRightProtocolCssPath(String path) {
      if (!path.startsWith(PREFIX_RELATIVE_PATH) && !path.startsWith(SCHEME_FILE) && !path.startsWith(
          SCHEME_HTTP)) {
        path = SCHEME_FILE + path;
      }
      return path;
    }

    private String getAddCssScript(String cssPath) {
      // An empty path yields an empty script.
      if (TextUtils.isEmpty(cssPath)) {
        return "";
      }
      return "addCssNative('" + getRightProtocolCssPath(cssPath) + "')";
    }

    private String getRemoveCssScript(String cssPath) {
      return "removeCssNative('" + getRightProtocolCssPath(cssPath) + "')";
    }

    @Override
    public String[] getLoadedCssPaths() {
      // Before the template is ready this returns the pending paths, so callers see what will be
      // loaded.
      if (loadedCssPathArray == null) {
        return prepareCssPathArray;
      } else {
        return loadedCssPathArray;
      }
    }

    @Override
    public void onCssLoadFinish(String relativeUrl) {
      LogUtils.d("miniapp_debug" + webView.hashCode(), "LmaView onCssLoadFinish: " + relativeUrl);
      synchronized (lock) {
        // 设置css加载完成
        if (cssLoadMap.containsKey(relativeUrl)) {
          LogUtils.d("miniapp_debug" + webView.hashCode(),
              "LmaView 目标需要加载的css存在: " + relativeUrl + "    标记为true");
          cssLoadMap.put(relativeUrl, true);
        } else {
          LogUtils.d("miniapp_debug" + webView.hashCode(),
              "LmaView 目标需要加载的css中不存在: " + relativeUrl + "    忽略");
        }
        LogUtils.d("miniapp_debug" + webView.hashCode(), "LmaView 当前css加载现状:" + cssLoadMap.toString());
        if (cssLoadMap.containsValue(false)) {
          LogUtils.d("miniapp_debug" + webView.hashCode(), "LmaView css未全部加载完成");
          setCssLoadFinish(false);
        } else {
          LogUtils.d("miniapp_debug" + webView.hashCode(), "LmaView css全部加载完成");
          setCssLoadFinish(true);
          evaluateJavascript("");
        }
      }
    }

    @Override
    public void setPluginJsLoadFinish(boolean loadFinish, String pScript) {
      synchronized (lock) {
        // Load and error events both decrement. With two queued plugin scripts the count is 2: the
        // first event leaves 1 and keeps the flag false, and the second reaches 0, sets it true
        // and flushes.
        loadedPluginJsCount--;
        if (loadFinish && loadedPluginJsCount == 0) {
          super.setPluginJsLoadFinish(true, pScript);
          evaluateJavascript("");
        } else {
          super.setPluginJsLoadFinish(false, pScript);
        }
      }
    }

    @Override
    public void setTemplateLoadFinish(boolean loadFinish) {
      // The flag is set outside the lock, before the pending CSS and plugin scripts are sent
      // inside it.
      super.setTemplateLoadFinish(loadFinish);
      LogUtils.d("miniapp_debug" + webView.hashCode(),
          "LmaView templateLoadFinish " + loadFinish);
      synchronized (lock) {
        if (loadFinish) {
          // Stylesheets requested before the template was ready are added now and tracked as not
          // loaded, so page scripts wait for their load events.
          if (prepareCssPathArray != null) {
            for (String path : prepareCssPathArray) {
              cssLoadMap.put(getRightProtocolCssPath(path), false);
              evaluateScript(getAddCssScript(path));
            }
            loadedCssPathArray = prepareCssPathArray;
            prepareCssPathArray = null;
          }
          if (loadFinish && !pluginScriptBuffer.isEmpty()) {
            while (!pluginScriptBuffer.isEmpty()) {
              String content = pluginScriptBuffer.poll();
              evaluateScript(content);
            }
          }
        }
      }
    }

    @Override
    public void evaluatePluginJavascript(String script) {

      // Before the template is ready, new plugin scripts are queued and counted;
      // pluginJsLoadFinish goes false so page scripts wait for them.
      if (!templateLoadFinish) {
        if (!TextUtils.isEmpty(script)) {
          if (loadedPluginJsMap.containsKey(script)) {
            return;
          } else {
            pluginJsLoadFinish = false;
            loadedPluginJsMap.put(script, script);
          }
          loadedPluginJsCount++;
          pluginScriptBuffer.add(script);
          LogUtils.d("miniapp_debug" + webView.hashCode(),
              "LmaView 因为templateLoadFinish:" + templateLoadFinish + "   缓存gmuPlugin中需要加载的script:" + script);
        }
      } else {
        // Once the template is ready, queued plugin scripts run first, then the new one, unless
        // the same text was seen before.
        if (!pluginScriptBuffer.isEmpty()) {
          while (!pluginScriptBuffer.isEmpty()) {
            String content = pluginScriptBuffer.poll();
            evaluateScript(content);
          }
        }
        if (!TextUtils.isEmpty(script)) {
          if (loadedPluginJsMap.containsKey(script)) {
            return;
          } else {
            pluginJsLoadFinish = false;
            loadedPluginJsMap.put(script, script);
          }
          loadedPluginJsCount++;
          evaluateScript(script);
        }
      }
    }

    @Override
    public void evaluateJavascript(String script) {
      // All three flags must be true: template ready, every tracked stylesheet loaded and every
      // plugin script reported. Otherwise non-empty scripts are queued, and an empty call only
      // triggers a flush.
      if (cssLoadFinish && templateLoadFinish && pluginJsLoadFinish) {
        if (!scriptBuffer.isEmpty()) {
          while (!scriptBuffer.isEmpty()) {
            String content = scriptBuffer.poll();
            evaluateScript(content);
          }
        }
        if (!TextUtils.isEmpty(script)) {
          evaluateScript(script);
        }
      } else {
        if (!TextUtils.isEmpty(script)) {
          scriptBuffer.add(script);
          LogUtils.d("miniapp_debug" + webView.hashCode(),
              "LmaView 因为cssLoadFinish:" + cssLoadFinish + "   templateLoadFinish:"
                  + templateLoadFinish + "   缓存script:" + script);
        }
      }
    }

    /**
     * Unlike the version 100 engine, this posts straight to the main looper.
     */
    private void evaluateScript(String script) {
      if (webView != null) {
        webViewExecuteScript(webView, script);
      }
    }

    /**
     * Drops page scripts still waiting in the buffer.
     */
    @Override
    public void release() {
      if (scriptBuffer != null && !scriptBuffer.isEmpty()) {
        scriptBuffer.clear();
      }
    }
  }

  public boolean isPreloadTemplateFinish() {
    return isPreloadTemplateFinish;
  }

  public boolean isCssLoadFinish() {
    // Reads the engine's flag directly.
    return loadScriptEngine.cssLoadFinish;
  }

  /**
   * Turns a template message into an LMAJSCoreEvent and triggers it on the app's bridge off the
   * main thread. "data" is taken as a string (an empty string if absent), "intercept" defaults to
   * false, and the event is marked local. Without a bridge the event is dropped.
   */
  private static class ConsoleEventTask extends AsyncTask<Void, Void, Void> {

    JSONObject eventJson;
    LMAContext mContext = null;

    ConsoleEventTask(LMAContext pContext, JSONObject eventJson) {
      mContext = pContext;
      this.eventJson = eventJson;
    }

    @Override
    protected Void doInBackground(Void... params) {
      if (eventJson == null) {
        return null;
      }
      String data = eventJson.optString("data");
      String type = eventJson.optString("type");
      boolean intercepted = eventJson.optBoolean("intercept");

      LMAJSCoreEvent event = new LMAJSCoreEvent();
      event.setContext(mContext);
      event.setType(type);
      event.setData(data);
      event.setIntercepted(intercepted);
      event.setLocal(true);

      if (LMAJSCoreManager.getInstance().getBridge(mContext.getBindAppID()) != null) {
        LMAJSCoreManager.getInstance().getBridge(mContext.getBindAppID()).triggerEvent(event);
      }
      return null;
    }
  }

  public class LMANativePlugin {

    /**
     * Always returns "{}". Only "eval" acts: pPagePathHash is run as script on the app's bridge,
     * and an empty value returns at once.
     */
    public String exec(String pAction, String pPagePathHash) {
      String result = "{}";
      if ("bridgeLoadFinish".equals(pAction)) {
        //小程序模板加载完成事件
      } else if ("renderFinish".equals(pAction)) {
        // 模板渲染完毕事件
      } else if ("eval".equals(pAction)) {
        //执行传入的脚本
        if (TextUtils.isEmpty(pPagePathHash)) {
          return result;
        }
        if (LMAJSCoreManager.getInstance().getBridge(bindContext.getBindAppID()) != null) {
          LMAJSCoreManager.getInstance().getBridge(bindContext.getBindAppID())
              .executeScript(pPagePathHash);
        }
      }
      return result;
    }

  }

  /**
   * Notified from onEvent when the page reports "pageLoad".
   */
  public interface IPageLoadCallback {

    void onPageFinished();
  }

  public interface IWebviewLoadCallback {

    void onWebViewPageFinish();
  }

}
