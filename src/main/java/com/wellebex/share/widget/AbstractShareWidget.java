/*
 * Holds a share target's identity and the payload of one share. setShareContent overwrites every
 * payload field on each call, so no value from an earlier share survives.
 */
package com.wellebex.share.widget;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * Base of the share targets: their name and icon, the app key of the target's SDK and the payload
 * of the share (type image/text/webpage/file/wxminiprogram, title, desc, url, the image, and the
 * mini-program's mpId/mpPath/mpType/mpShareTicket).
 */
public abstract class AbstractShareWidget {

    /**
     * Identity fields filled in by subclasses; setShareContent leaves them untouched.
     */
    protected String mWidgetName;
    protected int mWidgetIcon;
    protected String mAppKey;

    protected Context mContext;
    protected String mType;
    protected String mTitle;
    protected String mDesc;
    protected String mUrl;
    protected Bitmap mBitmap;
    protected String mpType;
    protected String mpId;
    protected String mpPath;
    protected boolean mpShareTicket;

    /** The payload of the next share, from the page's share parameters; type defaults to webpage. */
    public void setShareContent(Context context, JSONObject content, Bitmap bitmap) {
        mContext = context;
        // optString gives an empty string for an absent key, so a missing title, desc, url or
        // mini-program field becomes empty rather than null.
        mType = content.optString("type", "webpage");
        mTitle = content.optString("title");
        mDesc = content.optString("desc");
        mUrl = content.optString("url");
        mpType = content.optString("mpType");
        mpId = content.optString("mpId");
        mpPath = content.optString("mpPath");
        mpShareTicket = content.optBoolean("mpShareTicket", false);
        mBitmap = bitmap;
    }
}
