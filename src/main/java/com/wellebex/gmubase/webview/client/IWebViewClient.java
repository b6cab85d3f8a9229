/*
 * Events that a framework web view forwards to its client: navigation decisions, page start and
 * finish, and resource requests the client may answer with a WebResourceResponseData. There are
 * two forms of shouldOverrideUrlLoading, one taking the url string and one taking the request
 * object. GmuWebViewClientProxy forwards the second to the first.
 */
package com.wellebex.gmubase.webview.client;

import android.graphics.Bitmap;

import com.wellebex.gmubase.webview.IWebResourceRequest;
import com.wellebex.gmubase.webview.IWebviewInterface;

import java.io.InputStream;

/**
 * What a web view (IWebviewInterface) tells its client: navigation, page start/finish and the resource
 * requests a client may answer itself.
 */
public interface IWebViewClient {

    /** A resource a client serves instead of the network/file: mime type, encoding and content. */
    class WebResourceResponseData {
        public final String mimeType;
        public final String encoding;
        public final InputStream data;

        public WebResourceResponseData(String mimeType, String encoding, InputStream data) {
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.data = data;
        }
    }

    /** True when the client handles the navigation to url itself. */
    boolean shouldOverrideUrlLoading(IWebviewInterface view, String url);

    /**
     * The request form of the navigation check; true and false mean the same as in the url form.
     */
    boolean shouldOverrideUrlLoading(IWebviewInterface view, IWebResourceRequest request);

    void onPageStarted(IWebviewInterface view, String url, Bitmap favicon);

    void onPageFinished(IWebviewInterface view, String url);

    /** The resource url served by the client, or null to load it normally. */
    WebResourceResponseData shouldInterceptRequest(IWebviewInterface view, String url);
}
