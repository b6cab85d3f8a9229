/*
 * Sends GET and form POST requests through a freshly built Apache HttpClient and returns the
 * response body as one string. It returns an empty string on a non-200 status or on any exception.
 * Every request method calls getNewHttpClient, which picks an HTTPS socket factory from a
 * GeneralUtil flag and applies 3000 ms timeouts. The static cookieStore links the calls: the
 * three-argument doHttpPost replaces it with the cookies its client received and pushes them into
 * the WebView CookieManager. The two-argument doHttpPost later copies those cookies into its own
 * client before sending.
 */
package com.wellebex.common.util;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.wellebex.common.factory.SSLSocketFactoryEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpUtil {

    private static final int TIMEOUTSOCKET = 3000;
    private static final int TIMEOUTCONNECTION = 3000;
    /**
     * Every request method overwrites these fields, so after a call they hold that call's
     * response, entity and status; httpStatusCode stays 0 until the first response arrives.
     */
    private HttpResponse httpResponse = null;
    private HttpEntity httpEntity = null;
    private int httpStatusCode;
    /** 保存cookie */
    public static CookieStore cookieStore;
    private final String TAG = "HttpUtil";
    private Context context;

    /** 构造函数 */
    public HttpUtil(Context context) {
        this.context = context;
    }

    /**
     * GET 请求
     * 
     * @param param
     *            请求url
     * @return 响应内容，失败时返回空字符串
     */
    public String doHttpGet(String param) {

        if (GeneralUtil.isPrintLog(context)) {
            Log.i(TAG, "HttpGet传入的请求url：" + param);
        }

        InputStream inStream = null;
        try {
            HttpGet httpGet = new HttpGet(param);
            // A new client and connection manager are built for each request, so no connections or
            // cookies carry over from earlier calls, and this GET sends none of the static
            // cookieStore.
            httpResponse = getNewHttpClient().execute(httpGet);
            httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            if (this.httpStatusCode == 200) {
                httpEntity = httpResponse.getEntity();
                inStream = httpEntity.getContent();

                // The reader uses the platform default charset rather than any charset the
                // response declares.
                BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));
                String temp = "";
                StringBuilder str = new StringBuilder("");

                // readLine drops line terminators, so a multi-line body comes back joined with no
                // separators.
                while ((temp = rd.readLine()) != null) {
                    str.append(temp);
                }

                if (GeneralUtil.isPrintLog(context)) {
                    Log.i(TAG, "HttpGet返回的请求信息结果：" + str.toString());
                }
                return str.toString();
            } else {
                if (GeneralUtil.isPrintLog(context)) {
                    Log.e(TAG, "HttpGet通讯错误，错误码：" + httpStatusCode);
                }
                return "";
            }
        } catch (Exception e) {
            if (GeneralUtil.isPrintLog(context)) {
                // If the exception came before the status was read, this logs the code left by the
                // previous call, or 0 on a fresh instance.
                Log.e(TAG, "HttpGet通讯错误，错误码：" + httpStatusCode);
            }
            return "";
        } finally {

            try {
                // inStream is only assigned on a 200 response, so on other paths there is nothing
                // to close.
                if (null != inStream) {
                    inStream.close();
                }
            } catch (IOException e) {
                if (GeneralUtil.isPrintLog(context)) {
                    Log.e(TAG, "ERROR", e);
                }
            }
        }

    }

    /**
     * post 请求，请求参数是key&&value
     * 
     * @param url
     * @param params
     * @return 响应内容，失败时返回空字符串
     */
    public String doHttpPost(String url, List<NameValuePair> params) {
        if (GeneralUtil.isPrintLog(context)) {
            Log.i(TAG, "HttpPost传入的参数：【url：" + url + "】");
        }

        HttpClient httpClient = getNewHttpClient();
        InputStream inStream = null;

        try {

            // UrlEncodedFormEntity encodes each pair as UTF-8 and sets the form content type; a
            // null params list throws here and ends in the catch with an empty string.
            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");

            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(entity);

            // The cast holds because getNewHttpClient only ever returns DefaultHttpClient
            // instances.
            CookieStore httpCookieStore = ((AbstractHttpClient) httpClient).getCookieStore();

            // Cookies saved by the three-argument doHttpPost are copied in, so this request
            // carries that session; while cookieStore is still null, none are sent.
            if (cookieStore != null) {
                List<Cookie> cookies = cookieStore.getCookies();
                for (Cookie cookie : cookies) {
                    httpCookieStore.addCookie(cookie);
                }
            }

            httpResponse = httpClient.execute(httppost);
            httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            if (this.httpStatusCode == 200) {
                httpEntity = httpResponse.getEntity();
                inStream = httpEntity.getContent();

                BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));
                String temp = "";
                StringBuilder str = new StringBuilder("");

                while ((temp = rd.readLine()) != null) {
                    str.append(temp);
                }

                if (GeneralUtil.isPrintLog(context)) {
                    Log.i(TAG, "HttpPost返回的请求信息结果：" + str.toString());
                }
                return str.toString();
            } else {
                if (GeneralUtil.isPrintLog(context)) {
                    Log.e(TAG, "HttpPOST通讯错误，错误码：" + httpStatusCode);
                }
                return "";
            }
        } catch (Exception e) {
            if (GeneralUtil.isPrintLog(context)) {
                Log.e(TAG, "ERROR", e);
            }
            return "";
        } finally {

            try {

                if (null != inStream) {
                    inStream.close();
                }
            } catch (IOException e) {
                if (GeneralUtil.isPrintLog(context)) {
                    Log.e(TAG, "ERROR", e);
                }

            }

        }

    }

    /**
     * post 请求，请求参数拼接为name=value&...的表单字符串，
     * 并将返回的cookie保存后设置给WebView
     * 
     * @param url
     * @param params
     * @param context
     * @return 响应内容，失败时返回空字符串
     */
    public String doHttpPost(String url, List<NameValuePair> params, Context context) {
        // The context parameter shadows the field, so logging and setCookieManager use the
        // caller's context while getNewHttpClient still reads the field.
        if (GeneralUtil.isPrintLog(context)) {
            Log.i(TAG, "HttpPost传入的参数：【url：" + url + "】");
        }
        HttpClient httpClient = getNewHttpClient();
        InputStream inStream = null;
        HttpPost httpPost;
        StringBuffer str2 = new StringBuffer();
        try {
            // Builds the body by hand; for example pairs (a, 1) and (b, "x y") become a=1&b=x+y,
            // since URLEncoder turns spaces into plus signs.
            for (NameValuePair nameValuePair : params) {
                str2.append(URLEncoder.encode(nameValuePair.getName(), "UTF-8"));
                str2.append("=");
                str2.append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
                str2.append("&");
            }
            // Removes the trailing ampersand; with an empty params list the buffer is empty,
            // deleteCharAt(-1) throws, and the method returns an empty string without sending
            // anything.
            str2.deleteCharAt(str2.length() - 1);

            StringEntity entity = new StringEntity(str2.toString(), "UTF-8");
            entity.setContentType("application/x-www-form-urlencoded");

            httpPost = new HttpPost(url);
            httpPost.setEntity(entity);

            httpResponse = httpClient.execute(httpPost);
            // Captured right after execute and before the status check, so cookies are saved and
            // pushed to the WebView even when the status is not 200. The previous static store is
            // replaced, not merged.
            cookieStore = ((AbstractHttpClient) httpClient).getCookieStore();

            // 将HttpClient的Cookie设置给WebView
            setCookieManager(context);

            httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            if (this.httpStatusCode == 200) {
                httpEntity = httpResponse.getEntity();
                inStream = httpEntity.getContent();

                BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));
                String temp = "";
                StringBuilder str = new StringBuilder("");

                while ((temp = rd.readLine()) != null) {
                    str.append(temp);
                }

                if (GeneralUtil.isPrintLog(context)) {
                    Log.i(TAG, "HttpPost返回的请求信息结果：" + str.toString());
                }
                return str.toString();
            } else {
                if (GeneralUtil.isPrintLog(context)) {
                    Log.e(TAG, "HttpPOST通讯错误，错误码：" + httpStatusCode);
                }
                return "";
            }
        } catch (Exception e) {
            if (GeneralUtil.isPrintLog(context)) {
                Log.e(TAG, "ERROR", e);
            }
            return "";
        } finally {
            try {
                if (null != inStream) {
                    inStream.close();
                }
            } catch (IOException e) {
                if (GeneralUtil.isPrintLog(context)) {
                    Log.e(TAG, "ERROR", e);
                }
            }
        }

    }

    /**
     * 将HttpClient的Cookie设置给WebView
     * @param context
     */
    public void setCookieManager(Context context) {
        // Does nothing until a three-argument doHttpPost has stored a cookie store.
        if (cookieStore != null) {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // All existing WebView cookies are cleared first, so afterwards the WebView holds only
            // the cookies from cookieStore.
            cookieManager.removeAllCookie();
            List<Cookie> cookies = cookieStore.getCookies();
            if (!cookies.isEmpty()) {
                for (int i = 0; i < cookies.size(); i++) {
                    Cookie cookie = cookies.get(i);
                    if (cookie != null) {
                        // For a cookie named sid with value abc, domain D and path /, this builds
                        // sid=abc;Domain=D;Path=/ and registers it with D passed as the URL.
                        String cookieString = cookie.getName() + "=" + cookie.getValue() + ";" + "Domain=" + cookie.getDomain() + ";Path=" + cookie.getPath();
                        cookieManager.setCookie(cookie.getDomain(), cookieString);
                    }
                }
            }
            // Asks the CookieSyncManager created above to sync the cookie changes just made.
            CookieSyncManager.getInstance().sync();
        }
    }

    private HttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf;
            // The flag chooses between the default library factory with browser-compatible host
            // name checks and a factory built on SSLSocketFactoryEx.
            if (GeneralUtil.isSupportSSL(context)) {
                sf = createSSLSocketFactory();
            } else {
                sf = createNotVerifySSLSocketFactory();
            }

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            // Both timeouts are 3000 ms: one bounds connection setup and the other each socket
            // read.
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUTCONNECTION);
            HttpConnectionParams.setSoTimeout(params, TIMEOUTSOCKET);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The connection manager shares the same params and the registry that maps http to
            // port 80 and https to port 443.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (ConnectTimeoutException e) {
            return new DefaultHttpClient();
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * 创建基于SSLSocketFactoryEx且不校验主机名的SSLSocketFactory
     * @return
     * @throws Exception
     */
    private SSLSocketFactory createNotVerifySSLSocketFactory() throws Exception {

        // The key store is loaded empty, with no stream and no password, before being handed to
        // SSLSocketFactoryEx.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);

        SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
        // ALLOW_ALL_HOSTNAME_VERIFIER accepts the connection whatever host name the server
        // certificate carries.
        sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

        return sf;
    }

    private SSLSocketFactory createSSLSocketFactory() throws Exception {
        SSLSocketFactory sFactory;

        // Takes the default factory from the library and sets browser-compatible host name
        // verification on it before returning it.
        sFactory = SSLSocketFactory.getSocketFactory();
        sFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        return sFactory;
    }

}
