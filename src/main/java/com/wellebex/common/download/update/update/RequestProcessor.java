/*
 * Runs a Request over HTTP or HTTPS with the Apache HttpClient on a new background thread. It
 * reports back only through the request's listener methods. execute starts the thread, and
 * executeHttpOrHttps builds either a GET with the parameters appended to the URL or a POST with a
 * form-encoded body. processResponse then reads the whole body into memory, sending progress as it
 * goes, and delivers the bytes. One cookie store is shared across calls: each successful response
 * saves the client's store and every new client is given it, so cookies carry over until
 * clearCookie drops them.
 */
package com.wellebex.common.download.update.update;

import com.wellebex.base.BaseApplication;
import com.wellebex.common.factory.SSLSocketFactoryEx;
import com.wellebex.common.util.GeneralUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class RequestProcessor {
	
	private static final String TAG = "RequestProcessor";
	
	private NetClient netClient;

	/**
	 * Cookie store taken from the last client that got a 200 response. While it is null, new
	 * clients start with their own empty store.
	 */
	private CookieStore cookieStore;
	
	public RequestProcessor(NetClient netClient) {
		this.netClient = netClient;
	}
	
	/**
	 * 清除会话Cookie
	 */
	public void clearCookie() {
		cookieStore = null;
	}
	
	
	/**
	 * Returns at once, so listeners are called from the new thread, not the caller's. A request
	 * whose protocol is neither HTTP nor HTTPS gets no callback at all. Any exception, including a
	 * failed URI parse, becomes an onError carrying its message.
	 */
	public void execute(final Request request) {
		
		new Thread(){
			public void run() {
				try {
					
					if (request.protocol.equals(Request.HTTP) || request.protocol.equals(Request.HTTPS)) {
						executeHttpOrHttps(request);
					}
					
				} catch (Exception e) {
					RespErr(request, e.getLocalizedMessage());
				}
			};
		}.start();
		
	}
	
	
	private void processResponse(Request request, HttpClient httpClient, HttpResponse response) throws Exception{
		// Only status 200 counts as success. Any other status is reported through onError with the
		// numeric code as text, so 404 gives the string 404.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {						
			
			AbstractHttpClient client = (AbstractHttpClient) httpClient;
			CookieStore store = client.getCookieStore();
			// Saves the client's cookie store so that the next client built by getNewHttpClient
			// reuses it.
			cookieStore = client.getCookieStore();
			List<Cookie> cookies = cookieStore.getCookies();
			Header[] headers = response.getAllHeaders();
			for(Header h : headers)
			{
				h.getName();
				h.getValue();
			}
			
			InputStream is = response.getEntity().getContent();
			
			// Wraps the stream in a gzip decoder when the server says the body is gzip-encoded, so
			// listeners always receive decoded bytes.
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
		    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		      is = new GZIPInputStream(is);
		    } 
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len = -1;
			byte[] buffer = new byte[1024];
			
			// Reads in chunks of up to 1024 bytes. Each progress call passes the size of that
			// chunk, not a running total, together with the entity length, which is -1 when the
			// server sends none. Listeners must add up the chunks themselves, as the listeners in
			// UpdateAndCheckService do.
			while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
				baos.write(buffer, 0, len);
				request.notifyProgressListeners(len, response.getEntity().getContentLength());
			}
			byte[] data = baos.toByteArray();
			bis.close();
			// Delivers the complete body and, through Request.notifyListeners, detaches all
			// listeners.
			request.notifyListeners(data);
			
		} else {
			RespErr(request, response.getStatusLine().getStatusCode()+"");
		}
	}
	
	
	/**
	 * Builds a client with the configured timeouts and the shared cookie store, then sends a GET
	 * or POST as executeHttpOrHttps does. The difference is that GET parameters are appended raw
	 * as &key=value, without URL encoding.
	 */
	private void executeHttp(Request request) throws Exception{
	
		URL url = request.getURI().toURL();
		HttpParams p = new BasicHttpParams();  

		HttpConnectionParams.setConnectionTimeout(p, (int)NetClientConfig.connectionTimeout);  
		HttpConnectionParams.setSoTimeout(p, (int)NetClientConfig.readTimeout);  
		
		DefaultHttpClient httpClient = new DefaultHttpClient(p);
		if (cookieStore != null) {
			httpClient.setCookieStore(cookieStore);
		}
		
		if(request.method == Request.GET){
			
			String params = "";
			HashMap<String, String> paramsHashMap = request.params;
			for (Map.Entry<String,String> entry : paramsHashMap.entrySet()) {
				params += "&"+entry.getKey()+"="+entry.getValue();
			}
			
			HttpGet method = new HttpGet(url.toString() + params);
			method.addHeader("user-agent", NetClientConfig.userAgent);	
			HashMap<String, String> headerHashMap = request.headers;
			for (String key : headerHashMap.keySet()) {
				method.addHeader(key, headerHashMap.get(key));
			}
			HttpResponse response = httpClient.execute(method);
			processResponse(request, httpClient, response);
			
		} else if(request.method == Request.POST){
				
			HttpPost method = new HttpPost(url.toString());
			method.addHeader("user-agent", NetClientConfig.userAgent);	
			HashMap<String, String> headerHashMap = request.headers;
			for (String key : headerHashMap.keySet()) {
				method.addHeader(key, headerHashMap.get(key));
			}
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			HashMap<String, String> paramsHashMap = request.params;
			for (Map.Entry<String,String> entry : paramsHashMap.entrySet()) {
				nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			method.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			
			HttpResponse response = httpClient.execute(method);
			processResponse(request, httpClient, response);
			
		} else{
			RespErr(request, "the method is unsupported");
		}
	}
	
	private void executeHttpOrHttps(Request request) throws Exception{
		
		URL url = request.getURI().toURL();
		HttpClient httpClient = getNewHttpClient();
		
		if(request.method == Request.GET){
			
			String params = "";
			HashMap<String, String> paramsHashMap = request.params;
			for (Map.Entry<String,String> entry : paramsHashMap.entrySet()) {
				params += (params.length() == 0 && url.getQuery() == null ? "?" : "&")
						+ URLEncoder.encode(entry.getKey(), HTTP.UTF_8) + "=" + URLEncoder.encode(entry.getValue(), HTTP.UTF_8);
			}
			
			HttpGet method = new HttpGet(url.toString()+params);
			// Caller headers are added after the user-agent, so a caller header with the same name
			// is sent alongside it, not in its place.
			method.addHeader("user-agent", NetClientConfig.userAgent);	
			HashMap<String, String> headerHashMap = request.headers;
			for (String key : headerHashMap.keySet()) {
				method.addHeader(key, headerHashMap.get(key));
			}
			HttpResponse response = httpClient.execute(method);
			processResponse(request, httpClient, response);
			
		} else if(request.method == Request.POST){
				
			HttpPost method = new HttpPost(url.toString());
			method.addHeader("user-agent", NetClientConfig.userAgent);	
			HashMap<String, String> headerHashMap = request.headers;
			for (String key : headerHashMap.keySet()) {
				method.addHeader(key, headerHashMap.get(key));
			}
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			HashMap<String, String> paramsHashMap = request.params;
			for (Map.Entry<String,String> entry : paramsHashMap.entrySet()) {
				nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			// POST parameters go in the body as a UTF-8 form-encoded entity, and an empty map
			// yields an empty body.
			method.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			
			HttpResponse response = httpClient.execute(method);
			processResponse(request, httpClient, response);
			
		} else{
			// Reached for any method value other than GET (0) or POST (1).
			RespErr(request, "the method is unsupported");
		}
	}


	/**
	 * Builds a fresh client for every call, with the configured connect and read timeouts. It uses
	 * plain sockets on port 80 and the chosen SSL factory on 443, behind a thread-safe connection
	 * manager. GeneralUtil.isSupportSSL decides which SSL factory is used. If any step throws, it
	 * falls back to a default client built with whatever params were set, which may be null. In
	 * both cases the shared cookie store is attached when present.
	 */
	private HttpClient getNewHttpClient() {
		HttpParams p = null;
		try {
			SSLSocketFactory sf = null;
			if(GeneralUtil.isSupportSSL(BaseApplication.getAppContext())) {
				sf = createSSLSocketFactory();
			} else {
				sf = createNotVerifySSLSocketFactory();
			}
			
			p = new BasicHttpParams();  
			HttpConnectionParams.setConnectionTimeout(p, (int)NetClientConfig.connectionTimeout);  
			HttpConnectionParams.setSoTimeout(p, (int)NetClientConfig.readTimeout);  
			SchemeRegistry registry = new SchemeRegistry();    
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));    
			registry.register(new Scheme("https", sf, 443));    
			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(p, registry);    
			DefaultHttpClient client = new DefaultHttpClient(ccm, p);
			
			if (cookieStore != null) {
				client.setCookieStore(cookieStore);
			}
			return client;
		} catch (Exception e) {
			DefaultHttpClient client = new DefaultHttpClient(p);
			if (cookieStore != null) {
				client.setCookieStore(cookieStore);
			}
			
			return client;
		}
	}

	
	/**
	 * Every error path ends here, handing the text to Request.notifyErrorListeners. Unlike
	 * notifyListeners, that method keeps the listeners registered, so a resent request still
	 * reaches them.
	 */
	private void RespErr(Request request, String log){
		request.notifyErrorListeners(log);
	}
	
	private org.apache.http.conn.ssl.SSLSocketFactory createNotVerifySSLSocketFactory() throws Exception {
		org.apache.http.conn.ssl.SSLSocketFactory sf = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
		
		return sf;
	}
	
	/**
	 * Returns the library's default socket factory. If fetching it throws, the stack trace is
	 * printed and null is returned.
	 */
	private org.apache.http.conn.ssl.SSLSocketFactory createSSLSocketFactory() throws Exception {
		org.apache.http.conn.ssl.SSLSocketFactory sf = null;
		try {
			sf = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sf;
	}

}
