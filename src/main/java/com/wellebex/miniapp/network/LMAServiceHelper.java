/*
 * Signs and sends HTTP calls from mini-app code to a gateway server: JSON API posts, multipart
 * file uploads and resumable ZIP downloads. Each public entry point first gets a token. That is
 * either a default app token, or an LMA token obtained by presenting the default token to an
 * authorization endpoint. The request is then built with that token in its headers, an HMAC-SHA1
 * signature is appended to the URL, and the GMU HTTP adapter sends it. Adapter responses pass
 * through formatResult into a uniform JSON shape keyed by err_no, and a token-expired result
 * clears the LMA token and retries once. Tokens, expiries and gateway config are mirrored into
 * MultiProcessDataHelper, and init reloads them on creation.
 */
package com.wellebex.miniapp.network;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.ModuleVersion;
import com.wellebex.gmubase.network.GMUHTTPRequest;
import com.wellebex.gmubase.network.GMUHTTPResponse;
import com.wellebex.gmubase.network.GMUHTTPUploadRequest;
import com.wellebex.gmubase.network.IGMUHttpAdapter;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.EncodingUtil;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.miniapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the per-process token state shared by every request path. The private requestApi, upload,
 * download and asyncRequest methods all build headers from the same fields and sign through
 * getSignatureUrl.
 */
public class LMAServiceHelper {

  private static final String TAG = "LMAServiceHelper";

  /**
   * Path prefixes joined as mServer + prefix + function. For example, function "/x" on the file
   * API becomes mServer + "/ltcommon/file/v/x".
   */
  private static final String API_FILE_GSV = "/ltcommon/file/v";
  /**
   * Prefix for plain API calls made by the private requestApi; it is never checked when deciding
   * whether a download is signed.
   */
  private static final String API_DEFULT_GSV = "/ltamp/gmuservice/v";
  /**
   * Prefix for both token endpoints below, e.g. mServer + "/ltamp/access/v" + "/api/apptoken".
   */
  private static final String API_AUTH_GSV = "/ltamp/access/v";

  /**
   * Only asyncGetToken posts here, and only asyncGetAuth posts to the authorization path.
   */
  private static final String API_DEFULT_GET_TOKEN = "/api/apptoken";
  private static final String API_DEFULT_AUTH = "/api/authorization";

  /**
   * Selector for checkTokenValid and setTokenConfig; any value other than TYPE_DEFAULT_TOKEN is
   * handled as the LMA token.
   */
  private static final int TYPE_DEFAULT_TOKEN = 0; // 默认token
  private static final int TYPE_LMA_TOKEN = 1; // lma token

  /**
   * Results of checkTokenValid. OVERDUE means the token expires within the next hour, not that it
   * has already expired.
   */
  private static final int TOKEN_VALID = 0; // token可用，可以直接执行回调
  private static final int TOKEN_OVERDUE = 1; // token即将过期，需要刷新token
  private static final int TOKEN_EMPTY = 2; // token为空，需要重新获取token

  /**
   * Source of the SignatureNonce added to every signed URL, drawn from 0 to 9,999,999.
   */
  private static final SecureRandom NONCE_RANDOM = new SecureRandom();

  /**
   * Created lazily by getInstance; the constructor reads config and tokens at that moment.
   */
  private static LMAServiceHelper mInstance = null;
  private String mAppKey; //android AppKey
  private String mAppSecret; //android AppSecret
  /**
   * Resource default for the gateway; init replaces it with a stored server from initConfig or
   * with the server from the miniapp GMU config.
   */
  private String mServer = HybridCore.getInstance().getContext().getString(R.string.lma_server_url); //正式API地址
  /**
   * Token text and its absolute expiry in epoch milliseconds. Both are written by setTokenConfig
   * and reset by clearTokenConfig.
   */
  private String lmaToken = "";
  private long lmaTokenExpire = 0;

  /**
   * The default token is never cleared by clearTokenConfig; it is only replaced by a new token
   * response or dropped by init.
   */
  private String defaultToken = "";
  private long defaultTokenExpire = 0;

  /**
   * Read only on init's GMU-config branch. When true, changeParamIfNeed moves the device id from
   * udid to sid or did.
   */
  private boolean useV2ParamKey; // 使用V2版本的参数名，

  /**
   * When non-empty, overrides AppConfig's device UUID everywhere getDeviceUUID is used: request
   * bodies, the User-Agent and the token stamp.
   */
  private String mUUID = null;

  /**
   * Loads config and persisted tokens once, using the GmuManager context.
   */
  private LMAServiceHelper() {
    Context context = GmuManager.getInstance().getContext();
    init(context);
  }

  /**
   * 设置device uuid
   * @param uuid
   */
  public void setDeviceUUID(String uuid) {
    // Takes effect for later requests only. The stale-token check in init has already run during
    // construction and is not repeated here.
    mUUID = uuid;
  }

  /**
   * 获取device uuid
   * @return
   */
  public String getDeviceUUID() {
    // A null or empty override falls back to the AppConfig UUID.
    if (!TextUtils.isEmpty(mUUID)) {
        return mUUID;
    } else {
        return AppConfig.getDeviceUUID();
    }
  }

  /**
   * 设置GSV配置
   * @param appKey
   * @param appSecret
   * @param server
   */
  public static void initConfig(String appKey, String appSecret, String server) {
    // Only writes the shared store. The values are read when init runs, which happens on first
    // getInstance or on an explicit init call.
    MultiProcessDataHelper.getInstance().set("gmumini_appKey", appKey);
    MultiProcessDataHelper.getInstance().set("gmumini_appSecret", appSecret);
    MultiProcessDataHelper.getInstance().set("gmumini_server", server);
  }

  /**
   * Not synchronized; the first caller creates the instance and triggers init.
   */
  public static LMAServiceHelper getInstance() {
    if(mInstance == null) {
      mInstance = new LMAServiceHelper();
    }
    return mInstance;
  }

  /**
   * Resolves credentials and the server, then restores tokens and discards them if they were
   * issued for another app version or device.
   */
  public void init(Context context) {
    // Values saved by initConfig win. If either key or secret is missing, all three come from the
    // miniapp GMU config, which also replaces a stored server.
    mAppKey = MultiProcessDataHelper.getInstance().get("gmumini_appKey");
    mAppSecret = MultiProcessDataHelper.getInstance().get("gmumini_appSecret");
    String server = MultiProcessDataHelper.getInstance().get("gmumini_server");
    // An empty or missing stored server keeps the resource default.
    mServer = TextUtils.isEmpty(server) ? mServer : server;
    if (TextUtils.isEmpty(mAppKey) || TextUtils.isEmpty(mAppSecret)) {
      mAppKey = (String) getMiniGMUConfig().get("appKey");
      mAppSecret = (String) getMiniGMUConfig().get("appSecret");
      mServer = (String) getMiniGMUConfig().get("server");
      // Only Boolean.TRUE enables V2 names; a missing entry or any other object leaves the flag
      // false.
      useV2ParamKey = Boolean.TRUE.equals(getMiniGMUConfig().get("useV2ParamKey"));
    }

    // Either value may be null when nothing was saved; the later TextUtils.isEmpty checks treat
    // null as no token.
    lmaToken = MultiProcessDataHelper.getInstance().get("miniapp_token");
    defaultToken = MultiProcessDataHelper.getInstance().get("miniapp_default_token");

    // Both parses share one try. If the LMA expiry is missing, parseLong throws before the default
    // expiry is read, so both keep their prior values (0 on first run).
    try {
      lmaTokenExpire = Long.parseLong(MultiProcessDataHelper.getInstance().get("miniapp_token_expire"));
      defaultTokenExpire = Long.parseLong(MultiProcessDataHelper.getInstance().get("miniapp_default_token_expire"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The version and UUID stamps are written only when an LMA token is saved by setTokenConfig,
    // and clearTokenConfig deletes them.
    String currentVersion = BaseTool.getAppVersionNumber(HybridCore.getInstance().getContext());
    String tokenVersion = MultiProcessDataHelper.getInstance().get("miniapp_token_appversion");
    if (tokenVersion == null) {
      tokenVersion = "";
    }
    String tokenUUID = MultiProcessDataHelper.getInstance().get("miniapp_token_uuid");
    if (tokenUUID == null) {
      tokenUUID = "";
    }
    
    // Clears the LMA token when either the app version or the device UUID differs from its stamp.
    // With no stamp saved, the stored version is "" and never equals the current one, so any
    // non-empty token is dropped.
    if (!TextUtils.isEmpty(lmaToken) && (!tokenVersion.equals(currentVersion) || !tokenUUID.equals(getDeviceUUID()))) {
      // 版本发生更新，清除之前保存的token
      lmaToken = "";
      MultiProcessDataHelper.getInstance().set("miniapp_token", "");
    }

    // The default token is judged by the same LMA stamps. A default token persisted while no LMA
    // stamp exists is therefore discarded at the next init.
    if (!TextUtils.isEmpty(defaultToken) && (!tokenVersion.equals(currentVersion) || !tokenUUID.equals(getDeviceUUID()))) {
      // 版本发生更新，清除之前保存的token
      defaultToken = "";
      MultiProcessDataHelper.getInstance().set("miniapp_default_token", "");
    }
  }

  /**
   * Returns EMPTY for a blank token, OVERDUE when expiry <= now + 3,600,000 ms, else VALID. For
   * example, expiry at now + 30 min gives OVERDUE, and expiry at now + 2 h gives VALID. A freshly
   * stored expireIn of 0 is OVERDUE at once.
   */
  private int checkTokenValid(int type) {
    // The initial 1 is always overwritten by one of the branches below.
    int status = 1;
    if (type == TYPE_DEFAULT_TOKEN) {
      if (TextUtils.isEmpty(defaultToken)) {
        status = TOKEN_EMPTY;
      } else if (defaultTokenExpire <= System.currentTimeMillis() + 1 * 60 * 60 * 1000) {
        status = TOKEN_OVERDUE;
      } else {
        status = TOKEN_VALID;
      }
    } else {
      if (TextUtils.isEmpty(lmaToken)) {
        status = TOKEN_EMPTY;
      } else if (lmaTokenExpire <= System.currentTimeMillis() + 1 * 60 * 60 * 1000) {
        status = TOKEN_OVERDUE;
      } else {
        status = TOKEN_VALID;
      }
    }
    LogUtils.i(TAG, "checkTokenValid:" + status);
    return status;
  }

  /**
   * 发送post请求
   *
   * @param addressUrl  地址
   * @param headers   header参数
   * @param params    请求参数
   * @param callback  回调
   */
  public JSONObject asyncRequest(URL addressUrl, Map<String, String> headers, JSONObject params, IGMUServiceCallback callback) {
    // Posts params as a JSON body. The only answer is delivered through callback via
    // GMUHttpListener; the return value is null on this path.
    LogUtils.d("HSLight",  addressUrl + ",request param=" + (params != null ? params.toString() : "null"));
    // A null URL produces the error object as the return value, and callback is not invoked in
    // this branch.
    if (addressUrl == null) {
      JSONObject result = null;
      try {
        result = new JSONObject();
        result.put("err_no", "-1");
        result.put("err_info", "url is null!");
      } catch (JSONException e) {
        e.printStackTrace();
        result = null;
      }
      LogUtils.e("HSLight",  addressUrl + ",response param=" + (result != null ? result.toString() : "null"));
      return result;
    }
   // The body params are passed to getSignatureUrl, so the POST signature covers the same JSON
   // text that getPostContent sends.
   if(!TextUtils.isEmpty(addressUrl.toString())) {
     String mediaType = "application/json";
     String url = getSignatureUrl("POST", addressUrl.toString(), mAppKey, params, mAppSecret);
     String content = getPostContent(mediaType, params);
     // A caller's headers map is modified in place by the host and User-Agent entries below.
     if(headers == null) {
       headers = new HashMap<>();
     }
     headers.put("host", addressUrl.getAuthority());
     headers.put("User-Agent", getDefaultUA());
     GMUHTTPRequest request = new GMUHTTPRequest();
     request.url = url;
     request.body = content;
     request.paramMap = headers;
     request.mediaType = mediaType;
     // Timeout in milliseconds for token, auth and API posts; downloads use 10,000.
     request.timeoutMs = 5000;
     GmuManager.getInstance().getGMUHttpAdapter().post(request, new GMUHttpListener(callback));
   }
    // Reached on the sending path as well, so a non-null return only ever reports a null URL.
    return null;
  }

  /**
   * Stamps device and package fields into params once, so a retry resends identical values. params
   * must be non-null, because put is called on it directly.
   */
  public void uploadFile(final String mpKey, final boolean needLmaAuth, final Context context, final String function,
                         final String filePath, final JSONObject params, final IGMUServiceCallback callback) {
    // changeParamIfNeed runs after udid is set, so with V2 names the body ends up carrying did
    // instead of udid.
    try {
      params.put("udid", getDeviceUUID());
      params.put("packageName", AppConfig.getAppId());
      params.put("androidSignHash", AppConfig.getSingInfo(context, AppConfig.getAppId(), "SHA1"));
      params.put("platform", "android");
      changeParamIfNeed(params, false);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Starts the attempt that may retry once on an expired token.
    uploadFile(mpKey, needLmaAuth, context, function, filePath, params, callback, true);
  }

  /**
   * Chooses the token source by needLmaAuth, uploads, and retries once with retry=false on a
   * token-expired result, so there are at most two upload attempts per call.
   */
  private void uploadFile(final String mpKey, final boolean needLmaAuth, final Context context, final String function,
                          final String filePath, final JSONObject params, final IGMUServiceCallback callback, final boolean retry) {
    // The LMA path calls askForGmuMiniAuth, which fetches a new LMA token every time rather than
    // checking the cached expiry.
    if (needLmaAuth) {
      askForGmuMiniAuth(context, mpKey, new CallBack() {
        @Override
        public void onSuccess(String callbackToken) {
          upload(function, filePath, params, true, new IGMUServiceCallback() {
            @Override
            public void onResult(final JSONObject result) {
              // clearTokenConfig resets the LMA token; the retry then re-runs the full
              // authorization before uploading again.
              if (retry && isTokenExpiredResult(result)) {
                clearTokenConfig();
                uploadFile(mpKey, true, context, function, filePath, params, callback, false);
              } else {
                if (callback != null) {
                  callback.onResult(result);
                }
              }
            }
          });

        }

        // Token acquisition failures reach the caller in the same err_no/err_info shape as HTTP
        // failures.
        @Override
        public void onError(int errorType, String info) {
          if (callback != null) {
            JSONObject errorResult = new JSONObject();
            try {
              errorResult.put("err_no", errorType);
              errorResult.put("err_info", info);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            callback.onResult(errorResult);
          }
        }
      });
    } else {
      // On the default-token path getDefaultToken reuses the cached token unless it is empty or
      // within an hour of expiry.
      getDefaultToken(new CallBack() {
        @Override
        public void onSuccess(String callbackToken) {
          upload(function, filePath, params, false, new IGMUServiceCallback() {
            @Override
            public void onResult(final JSONObject result) {
              // clearTokenConfig does not touch the default token, so this retry normally reuses
              // the same default token that was just rejected.
              if (retry && isTokenExpiredResult(result)) {
                clearTokenConfig();
                uploadFile(mpKey, false, context, function, filePath, params, callback, false);
              } else {
                if (callback != null) {
                  callback.onResult(result);
                }
              }
            }
          });
        }

        @Override
        public void onError(int errorType, String info) {
          if (callback != null) {
            JSONObject errorResult = new JSONObject();
            try {
              errorResult.put("err_no", errorType);
              errorResult.put("err_info", info);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            callback.onResult(errorResult);
          }
        }
      });
    }
  }

  /**
   * Builds mServer + file prefix + function, appends params as a raw query, signs it, and sends a
   * multipart upload. Pre-send failures are reported to callback as {err_no:"-1", err_info}.
   */
  private void upload(String function, String filePath, JSONObject params, boolean isLmaToken, final IGMUServiceCallback callback) {

    // If mServer is null the concatenation starts with "null/...", which has no protocol. new URL
    // throws, and realUrl stays null.
    URL realUrl = null;
    try {
      // 根据地址创建URL对象
      realUrl = new URL(mServer + API_FILE_GSV + function);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    // err_no is the string "-1" here; generateCallback and isTokenExpiredResult read it back with
    // optInt as -1.
    if (realUrl == null) {
      JSONObject result = new JSONObject();
      try {
        result.put("err_no", "-1");
        result.put("err_info", "url is null!");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if(callback != null) {
        callback.onResult(result);
      }
      return;
    }

    //网络检测
    boolean isNetworkConnected = NetworkManager.getInstance().isNetworkConnected();
    // Connectivity is checked before the query is built, so an offline call never signs or sends
    // anything.
    if (!isNetworkConnected) {
      // 没有网络直接报错
      JSONObject result = new JSONObject();
      try {
        result.put("err_no", "-1");
        result.put("err_info", "network not connect");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if(callback != null) {
        callback.onResult(result);
      }
      return;
    }

    //发送数据
    //1.初始化查询参数对象(参数直接附在url尾部，故需要首先拼接后再签名)
    LogUtils.d(TAG, "url=" + realUrl.toString());
    // Query values are appended without encoding. getSignatureUrl re-parses them with getQueryMap
    // and emits them percent-encoded.
    String resultUrl = realUrl.toString();
    if(params != null) {
      resultUrl = resultUrl + "?";
      //按key=value&格式放入url尾部
      Iterator<String> it = params.keys();
      // Key order follows JSONObject iteration. Order does not matter for signing because
      // getSignatureUrl sorts the keys.
      while (it.hasNext()) {
        String key = it.next();
        String value = params.optString(key);
        resultUrl = resultUrl + key + "=" + value + "&";
      }
      // Drops the final '&': {udid:"u", platform:"android"} gives "?udid=u&platform=android". The
      // finished URL is then signed with a null body, so the signature covers method, path and
      // query only.
      resultUrl = resultUrl.substring(0, resultUrl.lastIndexOf("&"));
    }
    //2.对带有查询参数的url进行签名
    resultUrl = getSignatureUrl("POST", resultUrl, mAppKey, null, mAppSecret);

    // The same random boundary must appear in both the Content-Type header and request.boundary,
    // or the server cannot split the multipart parts.
    String boundary = UUID.randomUUID().toString();

    //3.处理参数
    Map<String, String> params1 = new HashMap<>();
    // Reads the token field at send time, after askForGmuMiniAuth or getDefaultToken has stored a
    // fresh value.
    String atk = isLmaToken ? lmaToken : defaultToken;
    params1.put("apptoken", atk);
    String CHARSET = "UTF-8";
    String MULTIPART_FROM_DATA = "multipart/form-data";
    params1.put("charset", CHARSET); // 编码格式
    params1.put("connection", "keep-alive");
    params1.put("host", realUrl.getAuthority());
    params1.put("Charset", CHARSET);
    params1.put("User-Agent", getDefaultUA());
    params1.put("accept", "application/json");
    // Content-Type is set in the header map and again as mediaType below; both carry the same
    // boundary.
    params1.put("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + boundary);
    params1.put("group", "ltamp");
    String mediaType = MULTIPART_FROM_DATA + ";boundary=" + boundary;

    // With a null filePath no request is made and callback is not called.
    if(filePath != null) {
      GMUHTTPUploadRequest request = new GMUHTTPUploadRequest();
      request.url = resultUrl;
      request.paramMap = params1;
      request.mediaType = mediaType;
      request.timeoutMs = 5000;
      request.boundary = boundary;
      request.filePath = filePath;
      // The server receives the file under the form field name "file".
      request.formName = "file";
      GmuManager.getInstance().getGMUHttpAdapter().upload(request, new GMUHttpListener(callback));
    }
  }

  /**
   * Same parameter stamping as uploadFile, and the same non-null requirement on params.
   */
  public void downloadMiniApp(final boolean needLmaAuth, final Context context, final String url,
                                 final String temZipPath, final JSONObject params, final IGMUServiceCallback callback) {
    try {
      params.put("udid", getDeviceUUID());
      params.put("packageName", AppConfig.getAppId());
      params.put("androidSignHash", AppConfig.getSingInfo(context, AppConfig.getAppId(), "SHA1"));
      params.put("platform", "android");
      changeParamIfNeed(params, false);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    downloadMiniApp(needLmaAuth, context, url, temZipPath, params, callback, true);
  }

  /**
   * mpKey is taken from params rather than passed in, which differs from uploadFile.
   */
  public void downloadMiniApp(final boolean needLmaAuth, final Context context, final String url,
                                 final String temZipPath, final JSONObject params, final IGMUServiceCallback callback, final boolean retry) {
    // optString returns "" when params has no mpKey, and that empty key is sent to the
    // authorization endpoint.
    String mpKey = params != null ? params.optString("mpKey") : null;
    if (needLmaAuth) {
      askForGmuMiniAuth(context, mpKey, new CallBack() {
        @Override
        public void onSuccess(String callbackToken) {
          download(url, temZipPath, params, true, new IGMUServiceCallback() {
            @Override
            public void onResult(final JSONObject result) {
              // A successful retry overwrites the same temZipPath. Because download adds a Range
              // header for an existing file, the retry asks for the bytes after whatever the first
              // attempt wrote.
              if (retry && isTokenExpiredResult(result)) {
                clearTokenConfig();
                downloadMiniApp(true, context, url, temZipPath, params, callback, false);
              } else {
                if (callback != null) {
                  callback.onResult(result);
                }
              }
            }
          });

        }

        @Override
        public void onError(int errorType, String info) {
          if (callback != null) {
            JSONObject errorResult = new JSONObject();
            try {
              errorResult.put("err_no", errorType);
              errorResult.put("err_info", info);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            callback.onResult(errorResult);
          }
        }
      });
    } else {
      getDefaultToken(new CallBack() {
        @Override
        public void onSuccess(String callbackToken) {
          download(url, temZipPath, params, false, new IGMUServiceCallback() {
            @Override
            public void onResult(final JSONObject result) {
              if (retry && isTokenExpiredResult(result)) {
                clearTokenConfig();
                downloadMiniApp(false, context, url, temZipPath, params, callback, false);
              } else {
                if (callback != null) {
                  callback.onResult(result);
                }
              }
            }
          });
        }

        @Override
        public void onError(int errorType, String info) {
          if (callback != null) {
            JSONObject errorResult = new JSONObject();
            try {
              errorResult.put("err_no", errorType);
              errorResult.put("err_info", info);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            callback.onResult(errorResult);
          }
        }
      });
    }
  }

  /**
   * Issues a GET to remoteUrl with params as query, asks the server for a byte range when a
   * partial file exists at localPath, and signs the URL only under the downloadFlag rules below.
   */
  private void download(String remoteUrl, String localPath, JSONObject params, boolean isLmaToken, final IGMUServiceCallback callback) {

    // Unlike upload, remoteUrl is used as given; mServer is not prepended.
    URL realUrl = null;
    try {
      // 根据地址创建URL对象
      realUrl = new URL(remoteUrl);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    // Pre-send failures use the same {err_no:"-1", err_info} shape as upload and requestApi.
    if (realUrl == null) {
      JSONObject result = new JSONObject();
      try {
        result.put("err_no", "-1");
        result.put("err_info", "url is null!");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if(callback != null) {
        callback.onResult(result);
      }
      return;
    }

    //网络检测
    boolean isNetworkConnected = NetworkManager.getInstance().isNetworkConnected();
    // params is logged right after this check without a null test, so callers must pass a non-null
    // object.
    if (!isNetworkConnected) {
      // 没有网络直接报错
      JSONObject result = new JSONObject();
      try {
        result.put("err_no", "-1");
        result.put("err_info", "network not connect");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if(callback != null) {
        callback.onResult(result);
      }
      return;
    }

    //发送数据
    LogUtils.d(TAG, "url=" + realUrl.toString() + ",params=" + params.toString());

    //添加header
    Map<String, String> headers = new HashMap<>();
    // Headers carry the chosen token as apptoken; host and User-Agent are added after signing.
    headers.put("Content-Type", "application/json");
    // The isLmaToken flag is set by downloadMiniApp according to which token path ran.
    String atk = isLmaToken ? lmaToken : defaultToken;
    headers.put("apptoken", atk);
    headers.put("accept", "application/json");
    String CHARSET = "UTF-8";
    headers.put("charset", CHARSET); // 编码格式
    headers.put("connection", "keep-alive");
    headers.put("group", "ltamp");

    //文件大小
    File remoteFile = new File(localPath);
    // A missing file or a directory at localPath sends no Range header, so the download starts at
    // byte 0.
    try {
      if(remoteFile.exists() && remoteFile.isFile()) {
        FileInputStream fis = new FileInputStream(localPath);
        FileChannel fc = fis.getChannel();
        long bufferSize = fc.size();
        LogUtils.d("HSLight",  "Range bytes=" + bufferSize + "-");
        // A 4096-byte partial file gives "Range: bytes=4096-", asking the server for every byte
        // from offset 4096 on.
        headers.put("Range", "bytes="+bufferSize+"-");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Joins params to any existing query with '&', or starts one with '?', then trims the trailing
    // '&' as upload does.
    String url = realUrl.toString();
    if(params != null) {
      if(!url.contains("?")) {
        url = url + "?";
      } else {
        url = url + "&";
      }
      //按key=value&格式放入url尾部
      Iterator<String> it = params.keys();
      while (it.hasNext()) {
        String key = it.next();
        String value = params.optString(key);
        url = url + key + "=" + value + "&";
      }
      url = url.substring(0, url.lastIndexOf("&"));
    }

    // 如果flag=1,那么签名; 如果flag为其他非空值,表示不需要重新签名
    String downloadFlag = (String) MiniUpdateManager.getInstance().getExtraParamMap().get("downloadFlag");
    if (TextUtils.isEmpty(downloadFlag)) {
      // Only the path part is tested, so the file prefix appearing in a query value does not
      // trigger signing.
      String path = Uri.parse(url).getPath();
      // 文件接口的下载需要签名
      if (path.contains(API_FILE_GSV)) {
        // Signed as GET with a null body, so only method, path and query enter the signature.
        url = getSignatureUrl("GET", url, mAppKey, null, mAppSecret);
      }
    } else if ("1".equals(downloadFlag)) {
      // 如果显式的指定了下载需要签名,则进行签名
      url = getSignatureUrl("GET", url, mAppKey, null, mAppSecret);
    }

    // host comes from the original URL's authority (host plus any port); signing keeps that base,
    // so the two stay consistent.
    headers.put("host", realUrl.getAuthority());
    headers.put("User-Agent", getDefaultUA());

    GMUHTTPRequest request = new GMUHTTPRequest();
    request.method = "GET";
    request.url = url;
    request.paramMap = headers;
    request.mediaType = "application/json";
    // Allows 10 s, twice the timeout used for JSON posts.
    request.timeoutMs = 10000;
    // localPath is handed to the adapter as the destination, the same file whose length set the
    // Range header.
    GmuManager.getInstance().getGMUHttpAdapter().download(request, localPath, new GMUHttpListener(callback));
  }

  /**
   * Public entry that allows one token-expired retry.
   */
  public void requestApi(boolean needLmaAuth, Context context, String function, JSONObject params, IGMUServiceCallback callback) {
    requestApi(needLmaAuth, context, function, params, callback, true);
  }

  /**
   * Unlike uploadFile and downloadMiniApp, params are sent without adding udid, packageName or
   * platform. Only changeParamIfNeed in the private requestApi touches them.
   */
  public void requestApi(final boolean needLmaAuth, final Context context, final String function, final JSONObject params,
                         final IGMUServiceCallback callback, final boolean retry) {
    // mpKey is "" when params lacks it, and null when params is null.
    String mpKey = params != null ? params.optString("mpKey") : null;
    if (needLmaAuth) {
      askForGmuMiniAuth(context, mpKey, new CallBack() {
        @Override
        public void onSuccess(String callbackToken) {
          requestApi(function, params, true, new IGMUServiceCallback() {
            @Override
            public void onResult(final JSONObject result) {
              // The retry passes retry=false, so a second token-expired result goes straight to
              // callback.
              if (retry && isTokenExpiredResult(result)) {
                clearTokenConfig();
                requestApi(true, context, function, params, callback, false);
              } else {
                if (callback != null) {
                  callback.onResult(result);
                }
              }
            }
          });
        }

        @Override
        public void onError(int errorType, String info) {
          if (callback != null) {
            JSONObject errorResult = new JSONObject();
            try {
              errorResult.put("err_no", errorType);
              errorResult.put("err_info", info);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            callback.onResult(errorResult);
          }
        }
      });
    } else {
      getDefaultToken(new CallBack() {
        @Override
        public void onSuccess(String callbackToken) {
          requestApi(function, params, false, new IGMUServiceCallback() {
            @Override
            public void onResult(final JSONObject result) {
              if (retry && isTokenExpiredResult(result)) {
                clearTokenConfig();
                requestApi(false, context, function, params, callback, false);
              } else {
                if (callback != null) {
                  callback.onResult(result);
                }
              }
            }
          });
        }

        @Override
        public void onError(int errorType, String info) {
          if (callback != null) {
            JSONObject errorResult = new JSONObject();
            try {
              errorResult.put("err_no", errorType);
              errorResult.put("err_info", info);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            callback.onResult(errorResult);
          }
        }
      });
    }
  }

  /**
   * 发送GMU请求
   *
   * @param function  action api名
   * @param params    请求参数
   * @param isLmaToken    是否是头等舱token
   * @param callback  回调
   */
  private void requestApi(String function, JSONObject params, boolean isLmaToken, IGMUServiceCallback callback) {

    // Posts params as JSON to mServer + API prefix + function, with the chosen token in apptoken
    // and a signature that covers the body.
    URL realUrl = null;
    try {
      // 根据地址创建URL对象
      realUrl = new URL(mServer + API_DEFULT_GSV + function);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    if (realUrl == null) {
      JSONObject result = new JSONObject();
      try {
        result.put("err_no", "-1");
        result.put("err_info", "url is null!");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if(callback != null) {
        callback.onResult(result);
      }
      return;
    }

    //网络检测
    boolean isNetworkConnected = NetworkManager.getInstance().isNetworkConnected();
    if (!isNetworkConnected) {
      // 没有网络直接报错
      JSONObject result = new JSONObject();
      try {
        result.put("err_no", "-1");
        result.put("err_info", "network not connect");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if(callback != null) {
        callback.onResult(result);
      }
      return;
    }

    //发送数据
    changeParamIfNeed(params, false);
    // params must be non-null here, since the toString call is unguarded.
    LogUtils.d(TAG, "url=" + realUrl.toString() + ",params=" + params.toString());

    //2.post请求添加header
    Map<String, String> headers = new HashMap<>();
    // No caller-supplied headers are merged; this map holds everything sent.
    headers.put("Content-Type", "application/json");
    headers.put("host", realUrl.getAuthority());
    headers.put("User-Agent", getDefaultUA());
    // The LMA token field is filled by asyncGetAuth just before this call on the LMA path.
    String atk = isLmaToken ? lmaToken : defaultToken;
    headers.put("apptoken", atk);

    // Signing and getPostContent both use params.toString(), so params must not be modified
    // between these two lines or the signed body will differ from the sent one.
    String url = getSignatureUrl("POST", realUrl.toString(), mAppKey, params, mAppSecret);
    String mediaType = "application/json";
    // mediaType is fixed to JSON here, so getPostContent takes its JSON branch.
    String content = getPostContent(mediaType, params);

    GMUHTTPRequest request = new GMUHTTPRequest();
    request.url = url;
    request.body = content;
    request.paramMap = headers;
    request.mediaType = mediaType;
    // A 5 s timeout, which the adapter receives unchanged.
    request.timeoutMs = 5000;
    GmuManager.getInstance().getGMUHttpAdapter().post(request, new GMUHttpListener(callback));
  }

  /**
   *
   * @param type 0-默认token，1-头等舱token
   * @param data
   */
  private void setTokenConfig(int type, JSONObject data) {
    // Ignores data without a "token" key. expireIn is in seconds and defaults to 0. For example,
    // expireIn 7200 gives an expiry of now + 7,200,000 ms, which stays VALID for the first hour
    // and is OVERDUE afterwards.
    if(data != null && data.has("token")) {
      if (type == TYPE_DEFAULT_TOKEN) {
        defaultToken = data.optString("token");
        // Multiplying by 1000L makes the product a long, so large expireIn values such as
        // 3,000,000 s do not overflow int.
        int expire = data.optInt("expireIn", 0);
        // Stored as absolute time so the value stays meaningful when another process reads it
        // through the shared store.
        defaultTokenExpire = System.currentTimeMillis() + expire * 1000L;
        MultiProcessDataHelper.getInstance().set("miniapp_default_token", defaultToken);
        MultiProcessDataHelper.getInstance().set("miniapp_default_token_expire", String.valueOf(defaultTokenExpire));

      } else {
        lmaToken = data.optString("token");
        LogUtils.i(TAG, "setConfig: LIGHT_TOKEN updated");
        int expire = data.optInt("expireIn", 0);
        lmaTokenExpire = System.currentTimeMillis() + expire * 1000L;
        MultiProcessDataHelper.getInstance().set("miniapp_token", lmaToken);
        MultiProcessDataHelper.getInstance().set("miniapp_token_expire", String.valueOf(lmaTokenExpire));
        // Only LMA tokens get version and UUID stamps; init compares them against the current app
        // and device.
        MultiProcessDataHelper.getInstance().set("miniapp_token_appversion", BaseTool.getAppVersionNumber(HybridCore.getInstance().getContext()));
        MultiProcessDataHelper.getInstance().set("miniapp_token_uuid", getDeviceUUID());
      }
    }
  }

  /**
   * 清除头等舱token
   */
  public void clearTokenConfig() {
    // Resets only the LMA token and its stamps, both in memory and in the shared store. The
    // default token survives.
    lmaToken = "";
    lmaTokenExpire = 0;
    LogUtils.i(TAG, "clearToken: LIGHT_TOKEN=" + lmaToken);
    MultiProcessDataHelper.getInstance().delete("miniapp_token");
    MultiProcessDataHelper.getInstance().delete("miniapp_token_expire");
    MultiProcessDataHelper.getInstance().delete("miniapp_token_appversion");
    MultiProcessDataHelper.getInstance().delete("miniapp_token_uuid");
  }

  /**
   * 获取带签名的url
   * @param method
   * @param url
   * @param appKey
   * @param body
   * @param appSecret
   * @return
   */
  public String getSignatureUrl(String method, String url, String appKey, JSONObject body, String appSecret) {
      // Returns url with its query rebuilt into sorted, percent-encoded form plus Signature, or
      // null when url is empty or any step throws, such as a malformed URL.
      try {
          // An empty url returns null before any nonce or timestamp is generated.
          if (TextUtils.isEmpty(url)) return null;

          String urlText = url;
          // The nonce and timestamp make each signed URL distinct even for identical requests.
          int random = NONCE_RANDOM.nextInt(10000000);
          String SignatureNonce = "" + random;
          String TimeStamp = BaseTool.getTimeStamp();
          String Signature;
          // 首先将url上的请求参数生成Map
          // 然后重写url，重写url时加入其他信息，一并进行签名
          Map<String, String> params = getQueryMap(url);
          // These four are added after the existing query, so a query key with the same name is
          // overwritten. Duplicate query keys also collapse, with the last one kept.
          params.put("SignatureNonce", SignatureNonce);
          params.put("SignatureVersion", "1.1");
          params.put("TimeStamp", TimeStamp);
          params.put("app_key", appKey);
          // Key order is HashMap order until CollectionsSort runs.
          String[] keys = params.keySet().toArray(new String[0]);

          // CollectionsSort's toArray fills the same array, because the list size equals its
          // length. keys is therefore sorted in place and the return value is not needed. Example
          // order: SignatureNonce, SignatureVersion, TimeStamp, a, app_key, b.
          CollectionsSort(keys);
          String canonicalizedQueryString = "";
          if (keys != null) {
              for (int i = 0; i < keys.length; i++) {
                  String key = keys[i];
                  if ("".equals(canonicalizedQueryString)) {
                      canonicalizedQueryString = EncodingUtil.percentEncode(key)
                              + "=" + EncodingUtil.percentEncode(params.get(key));
                  } else {
                      canonicalizedQueryString += "&" + EncodingUtil.percentEncode(key)
                              + "=" + EncodingUtil.percentEncode(params.get(key));
                  }
              }
          }

          String params2 = canonicalizedQueryString;
          // Escapes the joined query a second time for the string to sign. For example "a=1&b=2"
          // becomes "a%3D1%26b%3D2", while '%' signs from the first encoding are left as they are.
          params2 = params2.replaceAll("&", "%26").replaceAll("=", "%3D");

          // The original query is dropped from the base; the canonical query replaces it.
          String resultUrl = "";
          if (url.contains("?")) {
              resultUrl = url.substring(0, url.indexOf("?"));
          } else {
              resultUrl = urlText;
          }
          // Only the URL path goes into the signature, without host or query. The body is passed
          // only when one was given.
          Signature = getSignatureJson(method, new URL(url).getPath(), body != null ? body.toString() : null, params2, appSecret);
          // Signature is appended last, after the sorted keys, and without percent-encoding.
          canonicalizedQueryString = canonicalizedQueryString + "&" + "Signature=" + Signature;
          if (!TextUtils.isEmpty(canonicalizedQueryString)) {
              resultUrl = resultUrl + "?" + canonicalizedQueryString;
          } else {
              resultUrl = urlText;
          }
          // Example result: base +
          // "?SignatureNonce=…&SignatureVersion=1.1&TimeStamp=…&app_key=…&Signature=…", with any
          // original query keys placed in sorted position.
          return resultUrl;
      } catch (Exception exception) {
          LogUtils.e(TAG, exception.getMessage());
      }
      return null;
  }

  /**
   * Parses the text after the first '?' into a map. Values are kept as they appear and are not
   * decoded.
   */
  private static Map<String, String> getQueryMap(String url) {

    Map<String, String> queryMap = new HashMap<>();
    if(TextUtils.isEmpty(url)) {
      return queryMap;
    }

    // A URL without '?' returns an empty map, so only the four signature fields are signed.
    int index = url.indexOf("?");
    if (index >= 0) {
      String query = url.substring(index + 1);
      String[] paramList = query.split("&");
      for (String param : paramList) {
        // Splits on every '=': "k=v" gives k→v, while "k" and "k=" both give k→"" (split drops a
        // trailing empty string).
        String[] split = param.split("=");
        if (split.length == 2) {
          queryMap.put(split[0], split[1]);
        } else if (split.length == 1) {
          // An empty segment from "a=1&&b=2" yields the key "" with value "".
          queryMap.put(split[0], "");
        } else if (split.length > 2) {
          // A value containing '=' is kept whole: "k=v=w" maps k to "v=w".
          String value = param.substring(param.indexOf("=") + 1);
          queryMap.put(split[0], value);
        }
      }
    }
    return queryMap;
  }

  /**
   * Sorts in natural String order, where uppercase sorts before lowercase. The input array is also
   * overwritten with the sorted result. A null array throws.
   */
  public static String[] CollectionsSort(String[] stringArray){
    //加入arraylist
    List stringList = new ArrayList(stringArray.length);
    // The raw List is sorted with each element's compareTo, which is String's order here.
    Collections.addAll(stringList, stringArray);
    //排序
    Collections.sort(stringList);

    // Because the array is exactly the list size, toArray reuses stringArray rather than
    // allocating a new one.
    return (String[]) stringList.toArray(stringArray);
  }

  /**
   * 生成签名
   *
   * @param method       get或post，默认post
   * @param url          url地址
   * @param body         请求体
   * @param query        参数
   * @param appSecretKey 分配的appSecretKey
   * @return 签名
   */
  public static String getSignatureJson(String method, String url, String body, String query, String appSecretKey) {
    // Builds METHOD & percent-encoded path & [body &] query and returns HMAC-SHA1 of it, keyed
    // with appSecretKey followed by "&".
    if (method == null) {
      method = "POST";
    }

    // Uses upper-case method text, but the body test below compares with exact "POST". A lowercase
    // "post" is therefore upper-cased in the text while its body is left out.
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(method.toUpperCase());
    stringBuffer.append("&")
      .append(EncodingUtil.percentEncode(url));
    // For GET, or for POST without a body, the string is METHOD & path & query. For POST with a
    // body it is METHOD & path & body & query.
    if(method.equals("POST") && body != null) {
      stringBuffer.append("&");
      stringBuffer.append(body);
      stringBuffer.append("&");
    } else {
      stringBuffer.append("&");
    }
    stringBuffer.append(query);

    LogUtils.d(TAG, "sign content: " + stringBuffer.toString());
    // The trailing "&" on the key is part of the key, so the server must derive its key the same
    // way.
    String sign = EncryptUtils.hmacSHA1(stringBuffer.toString(), appSecretKey + "&");
    LogUtils.d(TAG, "sign: " + sign);
    return sign;
  }

  /**
   * Returns the request body for two media types, and "" for any other type.
   */
  private String getPostContent(String mediaType, JSONObject obj) {
    String content = "";
    try {
      // JSON bodies are the object's toString, and "" when obj is null.
      if (mediaType.equals("application/json")) {
        content = obj != null ? obj.toString() : "";
      } else if (mediaType.equals("application/x-www-form-urlencoded")) {
        // Form bodies join key=value pairs with '&' and no encoding.
        StringBuilder sb = new StringBuilder();
        if (obj != null) {
          Iterator<String> keys = obj.keys();
          while (keys.hasNext()) {
            String key = keys.next().toString();
            // If getString throws, content is never assigned from sb, so the method returns "".
            String value = obj.getString(key);
            if (sb.length() > 0) {
              sb.append("&");
            }
            sb.append(key).append("=").append(value);
          }
        }
        // Assigned only after the loop completes, so a partial form string is never returned.
        content = sb.toString();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return content;
  }

  /**
   * Example result: "dev/<model> sys/android sysv/<release> fwv/<version> did/<uuid> rt/1080*2340
   * (LightOS/Native)".
   */
  private String getDefaultUA() {
    StringBuffer config = new StringBuffer();
    config.append("dev/").append(Build.MODEL);
    config.append(" sys/android");
    config.append(" sysv/"+ Build.VERSION.RELEASE);
    config.append(" fwv/" + ModuleVersion.version);
    // A failure here omits only the did part; the rest of the string is still built.
    try {
      config.append(" did/" + getDeviceUUID());
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      // Any failure reading display metrics drops just the rt part.
      WindowManager windowManager = (WindowManager) HybridCore.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics outMetrics = new DisplayMetrics();
      windowManager.getDefaultDisplay().getMetrics(outMetrics);
      // Width and height are joined with '*', e.g. rt/1080*2340.
      config.append(" rt/").append(outMetrics.widthPixels).append("*").append(outMetrics.heightPixels);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The suffix is appended last in every case, even when earlier parts were skipped.
    config.append( " (LightOS/Native)");
    return config.toString();
  }

  /**
   * Ensures a usable default token. A VALID token calls onSuccess at once with no request. OVERDUE
   * requests a refresh, and EMPTY requests a new grant.
   */
  private void getDefaultToken(final CallBack callBack) {
    String type = null;
    // checkTokenValid returns only these three statuses, so type is always set before
    // asyncGetToken runs.
    int status = checkTokenValid(TYPE_DEFAULT_TOKEN);
    // OVERDUE maps to grantType "refresh_token".
    if (status == TOKEN_OVERDUE) {
      type = "refresh_token";
    } else if (status == TOKEN_EMPTY) {
      type = "";
    } else if (status == TOKEN_VALID) {
      //token可用，直接回调
      callBack.onSuccess(lmaToken);
      // onSuccess is passed lmaToken here, but every CallBack in this class ignores its argument
      // and reads the token fields directly.
      return;
    }
    // The response is already stored by asyncGetToken before generateCallback reports it.
    asyncGetToken(type, new IGMUServiceCallback() {
      @Override
      public void onResult(JSONObject result) {
        generateCallback(result, callBack);
      }
    });
  }

  /**
   * Converts a token or auth response into CallBack form. Null or empty results give onError(-1).
   * err_no 0 gives onSuccess. Any other err_no, including a missing one (read as -1), gives
   * onError with err_info.
   */
  private void generateCallback(JSONObject result, CallBack back) {
    if (back != null) {
      // A missing back means the result is silently dropped.
      if (result == null || result.length() == 0) {
        back.onError(-1, "get token failed!");
      } else {
        // formatResult sets err_no 0 whenever the adapter reports no error, so success here does
        // not require the body to contain a token.
        int errorNo = result.optInt("err_no", -1);
        if (errorNo == 0) {
          // Success depends only on err_no; whether a token was stored is not checked here.
          back.onSuccess(lmaToken);
        } else {
          back.onError(errorNo, result.optString("err_info"));
        }
      }

    }
  }

  /**
   * Allows one retry when authorization reports an expired token.
   */
  public void askForGmuMiniAuth(final Context context, final String mpKey, final CallBack back) {
    askForGmuMiniAuth(context, mpKey, back, true);
  }

  /**
   * A two-step chain: first get a default token, then post the authorization request with it. The
   * LMA token is stored from the reply. A fresh authorization is requested on every call, whatever
   * the cached LMA expiry.
   */
  public void askForGmuMiniAuth(final Context context, final String mappID, final CallBack callBack, final boolean retry) {
    // A default-token failure skips authorization and is passed straight to callBack.
    getDefaultToken(new CallBack() {
      @Override
      public void onSuccess(String callbackToken) {
        // mappID is sent to the server as mpKey.
        asyncGetAuth(context, mappID, new IGMUServiceCallback() {
          @Override
          public void onResult(JSONObject result) {
            // On an expired result the LMA token is cleared and the whole chain runs once more
            // with retry=false. The default token is not cleared, so the same default token is
            // usually sent again.
            if (isTokenExpiredResult(result) && retry) {
              clearTokenConfig();
              askForGmuMiniAuth(context, mappID, callBack, false);
            } else {
              generateCallback(result, callBack);
            }
          }
        });
      }

      @Override
      public void onError(int errorType, String info) {
        if (callBack != null) {
          callBack.onError(errorType, info);
        }
      }
    });
  }

  /**
   * Posts package, signature hash, device id, platform and grantType to the token endpoint. Any
   * "data" in the reply is saved as the default token before callback runs.
   */
  private void asyncGetToken(String type,final IGMUServiceCallback callback) {
    // getDefaultToken calls this only when the status is not VALID.
    int status = checkTokenValid(TYPE_DEFAULT_TOKEN);
    if (status == TOKEN_VALID) {
      JSONObject returnsValue = null;
      try {
        JSONObject value = new JSONObject();
        value.put("token", defaultToken);
        value.put("expireIn", defaultTokenExpire);
        returnsValue = new JSONObject();
        returnsValue.put("data", value);
      } catch (Exception e) {
        LogUtils.i(TAG, e.getMessage());
      }
      if (callback != null) {
        callback.onResult(returnsValue);
      }
    }

    // The body is built fresh for each call; nothing from the caller's params is included.
    JSONObject jsonObject = new JSONObject();
    Context context = HybridCore.getInstance().getContext();
    try {
      jsonObject.put("packageName", AppConfig.getAppId());
      jsonObject.put("androidSignHash", AppConfig.getSingInfo(context, AppConfig.getAppId(), "SHA1"));
      jsonObject.put("udid", getDeviceUUID());
      jsonObject.put("platform", "android");
      // grantType is "refresh_token" for an overdue token and "" for a first grant.
      jsonObject.put("grantType", type);
      // isAuth=true makes V2 naming send the device id as sid rather than did.
      changeParamIfNeed(jsonObject, true);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    URL url = null;
    try {
      // A malformed or null server leaves url null, and asyncRequest then returns its error object
      // directly.
      url = new URL(mServer + API_AUTH_GSV + API_DEFULT_GET_TOKEN);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }

    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    // No apptoken header is sent with the token request itself.
    asyncRequest(url, headers, jsonObject, new IGMUServiceCallback() {
      @Override
      public void onResult(final JSONObject result) {
        // formatResult adds "data" only for successful transfers, so failed requests never
        // overwrite the stored token. setTokenConfig further requires a "token" key.
        if(result != null && result.has("data")) {
          setTokenConfig(TYPE_DEFAULT_TOKEN, result.optJSONObject("data"));
        }
        if(callback != null) {
          callback.onResult(result);
        }
      }
    });
  }

  /**
   * Requests the LMA token for mpKey, presenting the current default token as apptoken. Any "data"
   * in the reply is saved as the LMA token with version and UUID stamps.
   */
  private void asyncGetAuth(final Context context, String mpKey, final IGMUServiceCallback callback) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("mpKey", mpKey);
      jsonObject.put("udid", getDeviceUUID());
      jsonObject.put("packageName", AppConfig.getAppId());
      jsonObject.put("platform", "android");
      jsonObject.put("androidSignHash", AppConfig.getSingInfo(context, AppConfig.getAppId(), "SHA1"));
      // isAuth=false makes V2 naming send the device id as did.
      changeParamIfNeed(jsonObject, false);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    URL url = null;
    try {
      url = new URL(mServer + API_AUTH_GSV + API_DEFULT_AUTH);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }

    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    // Reads defaultToken at call time; askForGmuMiniAuth calls this only after getDefaultToken has
    // succeeded.
    headers.put("apptoken", defaultToken);
    asyncRequest(url, headers, jsonObject, new IGMUServiceCallback() {
      @Override
      public void onResult(JSONObject jsonObject) {
        if(jsonObject != null && jsonObject.has("data")) {
          // TYPE_LMA_TOKEN also writes the stamps that init later checks.
          setTokenConfig(TYPE_LMA_TOKEN, jsonObject.optJSONObject("data"));
        }
        if(callback != null) {
          callback.onResult(jsonObject);
        }
      }
    });
  }

  /**
   * Recognizes two expired-token shapes: err_no -3 directly, or err_no 401 whose err_info is JSON
   * like {"data":[{"err_no":-3}]}. result must be non-null; GMUHttpListener always passes a
   * formatted object.
   */
  private boolean isTokenExpiredResult(JSONObject result) {
    // err_no is read with optInt, so the string "-3" also matches.
    if (-3 == result.optInt("err_no", -1)) {
      return true;
    } else if (401 == result.optInt("err_no", -1)) {
      // When err_info is not JSON, the parse throws, the exception is caught, and the method
      // returns false.
      try {
        // err_info holds the adapter's errorMsg, which formatResult copies for non-zero error
        // codes.
        JSONObject jsonObject = new JSONObject(result.optString("err_info"));
        JSONArray optJSONArray = jsonObject.optJSONArray("data");
        // Only the first array element is examined; a -3 in any later element does not count.
        if (jsonObject.has("data") && optJSONArray != null && optJSONArray.length() > 0
                && optJSONArray.optJSONObject(0).optInt("err_no", -1) == -3) {
          return true;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * 格式化result
   * @param response
   * @return
   */
  private JSONObject formatResult(GMUHTTPResponse response) {
    // Normalizes an adapter response. Success gives {err_no:0, status_no, data}; failure gives
    // {err_no: adapter errorCode, err_info: errorMsg}. That err_no is what isTokenExpiredResult
    // compares against -3 and 401.
    JSONObject callbackResult = new JSONObject();
    try {
      // errorCode 0 means the transfer completed; the HTTP status is passed along in status_no and
      // not judged here.
      if (response.errorCode == 0) {
        callbackResult.put("err_no", 0);
        callbackResult.put("status_no", response.statusCode);
        try {
          // A JSON array or plain-text body makes the JSONObject parse throw, and the raw string
          // is returned as data.
          JSONObject object = new JSONObject(response.data);
          if(object.has("data")) {
            Object data = object.opt("data");
            // Body {"data":{"token":"t","expireIn":7200}} becomes data
            // {"token":"t","expireIn":7200}, the shape setTokenConfig reads.
            callbackResult.put("data", data);
          }else {
            // A JSON body without a data key is returned whole as data.
            callbackResult.put("data", object);
          }
        } catch (Exception e) {
          // 不是标准json格式,直接返回原始数据
          callbackResult.put("data", response.data);
        }
      } else {
        // With a non-zero errorCode, the response body is not read at all.
        callbackResult.put("err_no", response.errorCode);
        callbackResult.put("err_info", response.errorMsg);
      }
    } catch (JSONException e) {
      // Replaces a partly filled result so the caller never receives a mix of success and error
      // keys.
      callbackResult = new JSONObject();
      e.printStackTrace();
      try {
        callbackResult.put("err_no", -1);
        callbackResult.put("err_info", e.getMessage());
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
    return callbackResult;
  }

  /**
   * 获取小程序gmu配置mappKey、appSecret
   * @return
   */
  public Map getMiniGMUConfig() {
    // The map stays empty when no miniapp config exists. init then reads nulls from it, and a
    // missing useV2ParamKey counts as false.
    Map map = new HashMap();
    // Reads the "config" object of the miniapp GMU config; the keys are filled only when it
    // exists.
    JSONObject config = GmuManager.getInstance().loadGmuConfig("miniapp");
    if(config != null && config.has("config")) {
      JSONObject miniApp = config.optJSONObject("config");
      if (miniApp != null) {
        map.put("appSecret", miniApp.optString("appSecret"));
        map.put("appKey", miniApp.optString("appKey"));
        map.put("useV2ParamKey", miniApp.optBoolean("useV2ParamKey"));
        // Falls back to the current mServer when the config's server is empty, so init keeps the
        // resource default in that case.
        map.put("server", TextUtils.isEmpty(miniApp.optString("server")) ? mServer : miniApp.optString("server"));
      }
    }
    return map;
  }

  /**
   * Rewrites the device id in place when V2 names are enabled, and does nothing otherwise. For
   * example, {udid:"u1"} becomes {sid:"u1"} for token requests and {did:"u1"} for all others.
   * jsonObject must be non-null when the flag is on.
   */
  public void changeParamIfNeed(JSONObject jsonObject, boolean isAuth) {
    try {
      // With the flag off, udid and deviceId are left as they are.
      if (useV2ParamKey) {

        // Prefers udid and falls back to deviceId. If both are missing, the new key gets "".
        String udidValue = jsonObject.optString("udid");
        if (TextUtils.isEmpty(udidValue)) {
          udidValue = jsonObject.optString("deviceId");
        }

        // Both old names are removed, so only sid or did is sent.
        jsonObject.remove("udid");
        jsonObject.remove("deviceId");

        // Only asyncGetToken passes isAuth=true.
        if (isAuth) {
          jsonObject.put("sid", udidValue);
        } else {
          jsonObject.put("did", udidValue);
        }
      }
    } catch (JSONException e) {
      LogUtils.e(TAG, e.getMessage());
    }
  }

  /**
   * Bridges adapter callbacks to IGMUServiceCallback. Only onHttpFinish does anything; the
   * progress, header and start events are ignored.
   */
  private class GMUHttpListener implements IGMUHttpAdapter.OnHttpListener {

    /**
     * The callback may be null; responses are then neither formatted nor delivered.
     */
    private IGMUServiceCallback mCallback;

    public GMUHttpListener(IGMUServiceCallback callback) {
      mCallback = callback;
    }

    @Override
    public void onHttpStart() {

    }

    /**
     * Every finished request, success or failure, is reported through formatResult, so callers
     * always receive a JSON object with err_no.
     */
    @Override
    public void onHttpFinish(GMUHTTPResponse response) {
      // Formatting is skipped entirely when no callback is attached.
      if(mCallback != null) {
        JSONObject jsonObject = formatResult(response);
        mCallback.onResult(jsonObject);
      }
    }

    @Override
    public void onHttpUploadProgress(long uploadSize, long totalSize) {

    }

    @Override
    public void onHttpResponseProgress(int progress) {

    }

    @Override
    public void onHeadersReceived(int code, Map<String, List<String>> map) {

    }
  }

  /**
   * Result of token acquisition. onError carries err_no and err_info from the failed step, or -1
   * when no result came back.
   */
  protected interface CallBack {
    void onError(int errorType, String info);

    /**
     * The token argument is passed along, but the callers in this class read lmaToken or
     * defaultToken themselves.
     */
    void onSuccess(String callbackToken);
  }
}
