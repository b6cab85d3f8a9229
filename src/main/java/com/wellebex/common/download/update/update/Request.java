/*
 * Describes one network call: its URI string, protocol, GET or POST method, parameters, headers
 * and a retry budget. It also passes results on to every registered RequestListener. The
 * constructor picks the protocol from the URI prefix, and getURI parses the string only when it is
 * asked for. The code that runs the call invokes the notify methods. notifyListeners empties the
 * listener list after delivering data, so the final data reaches each listener once.
 */
package com.wellebex.common.download.update.update;

import java.net.URI;
import java.util.HashMap;
import java.util.Vector;

public class Request {	
	
	public static final String HTTP = "http";
	
	public static final String HTTPS = "https";
	
	public static final String FTP = "ftp";
	
	public static final int GET = 0;
	
	public static final int POST = 1;
	
	public int retryCount = 2;
	
	public int retry = 0;
	
	public int method = GET;
	
	public URI uri;
	
	public String charset = "UTF-8";
	
	public String requri;
	
	public String protocol = HTTP;
	
	public HashMap<String, String> params = new HashMap<String, String>();
	
	public HashMap<String, String> headers = new HashMap<String, String>();

	private Vector<RequestListener> listeners = new Vector<RequestListener>();
	
	/**
	 * Increments retry before comparing, so with retryCount 2 the first two calls return true and
	 * the third returns false. Each call uses up one attempt, even when it returns false.
	 */
	public boolean canRetry(){
		retry ++;
		if(retry > retryCount)
			return false;
		return true;
	}

	public boolean hasParams(){
		return params.size() > 0;
	}

	/**
	 * Any prefix other than http: or https: leaves protocol at its HTTP default. An https URI does
	 * not match http: because its fifth character is s.
	 */
	public Request(String uri) {
		this.requri = uri;
		if(uri.startsWith("http:")){
			protocol = HTTP;
		}else if(uri.startsWith("https:")){
			protocol = HTTPS;
		}
	}
	
	/**
	 * Parses requri only when protocol is HTTP or HTTPS. A parse failure is swallowed, so uri
	 * keeps whatever an earlier call set, which is null on the first call.
	 */
	public URI getURI(){
		try {
			if(HTTP.equals(protocol)){
				uri = new URI(requri);
			}else if(HTTPS.equals(protocol)){
				uri = new URI(requri);
			}
		} catch (Exception e) {
			
		} catch (Throwable e2) {
			
		}
		return uri;
	}
	
	public void destory(){
		listeners.removeAllElements();
	}

	public void addListener(RequestListener l){
		listeners.add(l);
	}
	
	public void removeListener(RequestListener l){
		listeners.remove(l);
	}
	
	/**
	 * 通知所有的监听器
	 * @param data
	 */
	public void notifyListeners(byte[] data){	
		for(RequestListener r : listeners){
			r.onData(data);
		}
		// After this clearing, later data or progress notifications reach no listener until new
		// ones are added.
		listeners.removeAllElements();
	}
	
	public void notifyListenersWithoutRemoveElements(byte[] data){	
		for(RequestListener r : listeners){
			r.onData(data);
		}
		
	}
	
	public void notifyProgressListeners(long transferred, long count){
		for(RequestListener r : listeners){
			r.onProgress(transferred,count);
		}
	}
	
	public void notifyErrorListeners(final Object obj){
		System.out.println("notifyErrorListeners:"+obj);
		System.out.println("listeners:"+listeners);
		for(RequestListener r : listeners){
			r.onError(obj);
		}
	}
}
