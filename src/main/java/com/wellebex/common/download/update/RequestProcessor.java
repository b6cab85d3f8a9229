/*
 * Runs each Request on a thread of its own. execute hands http and https requests to
 * executeHttpOrHttps, which builds a fresh Apache HttpClient, sends a GET or POST with the
 * request's params and headers, and passes the response to processResponse. A 200 response is read
 * fully into memory and delivered to the request's listeners, with progress along the way. Any
 * other status, or any exception, reaches them as an error message through RespErr. The cookie
 * store of the last 200 response is kept and given to every later client, so cookies carry across
 * requests until clearCookie.
 */
package com.wellebex.common.download.update;

import com.wellebex.base.BaseApplication;
import com.wellebex.common.download.update.update.NetClientConfig;
import com.wellebex.common.factory.SSLSocketFactoryEx;
import com.wellebex.common.util.GeneralUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 在独立线程中执行HTTP/HTTPS请求，并把结果、进度和错误通知给请求的监听器。
 */
public class RequestProcessor {
    private static final String TAG = "RequestProcessor";
    /**
     * Replaced by each executeHttpOrHttps call, so with several requests in flight it holds only
     * the latest client, which is the one shutdown closes.
     */
    HttpClient httpclient;

    /**
     * Null until a 200 response arrives; processResponse sets it, getNewHttpClient attaches it to
     * each new client, and clearCookie resets it so the next client starts with its own empty
     * store.
     */
    private CookieStore cookieStore;

    private NetClient netClient;

    public RequestProcessor(NetClient netClink) {
        this.netClient = netClink;
    }

    /**
     * 清除cookie
     */
    public void clearCookie() {
        cookieStore = null;
    }


    /**
     * Returns at once. Every request gets a new thread, so requests run concurrently and listener
     * callbacks arrive on that worker thread. A protocol field set to anything but "http" or
     * "https" gets no callback at all.
     */
    public void execute(final Request request) {
        new Thread() {
            public void run() {
                try {

                    if (request.protocol.equals("http") || request.protocol.equals("https")) {
                        executeHttpOrHttps(request);
                    }
                } catch (Exception e) {
                    // Any exception, such as a connect or read timeout, reaches the error
                    // listeners as its localized message, which can be null.
                    RespErr(request, e.getLocalizedMessage());
                }
            }
        }.start();
    }

    /**
     * 处理HttpResponse的返回结果
     * @param request
     * @param httpclient
     * @param response
     * @throws Exception
     */
    private void processResponse(Request request, HttpClient httpclient, HttpResponse response) throws Exception {
        // Only status 200 counts as success; any other status, such as 404, reaches listeners as
        // the text "404".
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

            // 将Cookie设置成共享的
            AbstractHttpClient httpnew = (AbstractHttpClient)httpclient;
            // Keeps this client's store, with any cookies the response set, so getNewHttpClient
            // can hand it to later clients.
            CookieStore store = httpnew.getCookieStore();
            cookieStore = store;
            cookieStore.getCookies();
            // 先将Header的消息读出来
            Header[] headers = response.getAllHeaders();
            for (Header header : headers) {
                 String headerName = header.getName();
                 String headerValue = header.getValue();
            }

            InputStream is = response.getEntity().getContent();

            InputStream content = is;
            Header header = response.getFirstHeader("Content-Encoding");
            if (header != null) {
                if (header.getValue().equalsIgnoreCase("gzip")) {
                    content = new GZIPInputStream(is);
                }
            }
            BufferedInputStream reader = new BufferedInputStream(content);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int size = -1;
            byte block[] = new byte[1024];
            // Each progress call gives the bytes of this one read, at most 1024, not a running
            // total, so a 2500-byte body might report 1024, 1024, 452. The second value is the
            // entity's declared length, which is negative when unknown; for a gzip body it counts
            // compressed bytes while the reads count decompressed ones.
            while ((size = reader.read(block, 0, block.length)) != -1) {
                bos.write(block, 0, size);
                request.notifyProgressListeners(size, response.getEntity().getContentLength());
            }
            byte rs[] = bos.toByteArray();
            reader.close();
            // The whole body is held in memory; notifyListeners delivers it and then empties the
            // request's listener list.
            request.notifyListeners(rs);
        } else {
            RespErr(request, response.getStatusLine().getStatusCode() + "");
        }
    }


    private void executeHttp(Request request) throws Exception {
        URL url = request.getURI().toURL();

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams,  (int) NetClientConfig.connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams,  (int) NetClientConfig.readTimeout);

        HttpClient httpclient = new DefaultHttpClient(httpParams);


        if (cookieStore != null) {
            ((DefaultHttpClient) httpclient).setCookieStore(cookieStore);
        }

        if (request.method == Request.GET) {
            String params = "";
            for (Entry<String, String> entry : request.params.entrySet()) {
                params += ("&" + entry.getKey() + "=" + entry.getValue());
            }

            HttpGet httpget = new HttpGet(url.toString() + params);
            httpget.addHeader("user-agent", NetClientConfig.userAgent);

            Map<String, String> map = (Map<String, String>) request.headers;
            Set<String> keys = map.keySet();
            for (String key : keys) {
            	httpget.addHeader(key,  map.get(key));
            }

            HttpResponse response = httpclient.execute(httpget);
            this.processResponse(request, httpclient, response);
        } else if (request.method == Request.POST) {
            HttpPost http = new HttpPost(url.toString());
            http.addHeader("user-agent", NetClientConfig.userAgent);

            Map<String, String> map = (Map<String, String>) request.headers;
            Set<String> keys = map.keySet();
            for (String key : keys) {
            	http.addHeader(key,  map.get(key));
            }

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Entry<String, String> entry : request.params.entrySet()) {

                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));

            }
            http.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

            HttpResponse response = httpclient.execute(http);
            this.processResponse(request, httpclient, response);
        } else {
            RespErr(request, "the method is unsupported");
        }
    }

    /**
     * 处理HTTP,HTTPS请求
     * 
     * @param request
     * @throws Exception
     */
    private void executeHttpOrHttps(Request request) throws Exception {
        // If requri fails to parse, getURI returns null and toURL throws, which execute reports as
        // an error.
        URL url = request.getURI().toURL();
        httpclient = getNewHttpClient();

        if (request.method == Request.GET) {
            // Keys and values are UTF-8 URL-encoded; the first one starts the query with "?" when the URL has none.
            String encodedParams = "";
            for (Entry<String, String> entry : request.params.entrySet()) {
                encodedParams += ((encodedParams.length() == 0 && url.getQuery() == null ? "?" : "&")
                        + URLEncoder.encode(entry.getKey(), "UTF-8") + "="
                        + URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpGet httpget = new HttpGet(url.toString() + encodedParams);

            // addHeader appends, so a "user-agent" entry in request.headers gives the request a
            // second value instead of replacing this one.
            httpget.addHeader("user-agent", NetClientConfig.userAgent);

            // 这里是将Header数据传递过去
            Map<String, String> map = (Map<String, String>) request.headers;
            Set<String> keys = map.keySet();
            for (String key : keys) {
                httpget.addHeader(key, map.get(key));
            }

            HttpResponse response = httpclient.execute(httpget);

            // 将返回的数据进行处理
            this.processResponse(request, httpclient, response);
        } else if (request.method == Request.POST) {
            HttpPost http = new HttpPost(url.toString());
            http.addHeader("user-agent", NetClientConfig.userAgent);
            Map<String, String> map = (Map<String, String>) request.headers;
            Set<String> keys = map.keySet();
            for (String key : keys) {
                http.addHeader(key, map.get(key));
            }

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Entry<String, String> entry : request.params.entrySet()) {

                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));

            }

            // Params go in the body, form-encoded as UTF-8, whatever request.charset holds.
            http.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

            HttpResponse response = httpclient.execute(http);
            // 处理返回的信息
            this.processResponse(request, httpclient, response);
        } else {
            // Methods other than GET (0) and POST (1) are reported as errors without sending
            // anything.
            RespErr(request, "the method is unsupported");
        }

    }

    /**
     * Builds a client whose thread-safe connection manager maps http to port 80 and https to port
     * 443, using the default SSL factory. Connect and read timeouts come from NetClientConfig,
     * cast to int, and any shared cookie store is attached.
     */
    private HttpClient getNewHttpClient() {
        HttpParams httpParams=null;
        try {
            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();


            httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,  (int) NetClientConfig.connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParams,  (int) NetClientConfig.readTimeout);

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory .getSocketFactory(), 80));
            schReg.register(new Scheme("https", sslFactory, 443));

            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);
            DefaultHttpClient httpclient = new DefaultHttpClient(conMgr, httpParams);
            if (this.cookieStore != null) {
                httpclient.setCookieStore(this.cookieStore);
            }
            return httpclient;
        } catch (Exception e) {

            // If setup throws, a plain DefaultHttpClient is built with whatever params exist;
            // these are null when the failure came before they were created.
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
            if (this.cookieStore != null) {
                httpclient.setCookieStore(this.cookieStore);
            }
            return httpclient;
        }
    }

    /**
     * 通知前台报错
     * @param request
     * @param msg
     */
    private void RespErr(Request request, String msg) {
        // notifyErrorListeners keeps the listener list, so a request can still get an error after
        // progress callbacks.
        request.notifyErrorListeners(msg);
    }

    /**
     * 创建不校验主机名的SSLSocketFactory
     * @return
     * @throws Exception
     */
    private SSLSocketFactory createNotVerifySSLSocketFactory() throws Exception{
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
        sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        return sf;
    }

    /**
     * 获取TrustAllSSLSocketFactory，失败时返回null
     * @return
     * @throws Exception
     */
    private SSLSocketFactory createSSLSocketFactory() throws Exception {
        SSLSocketFactory result = null;

        try {
            result = TrustAllSSLSocketFactory.getDefault();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only the client in the httpclient field is closed; clients built for earlier requests are
     * left as they are.
     */
    public void shutdown() {
        if (httpclient != null) {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
