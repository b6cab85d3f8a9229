/*
 * Base native view for cover elements on a mini app page: a FrameLayout placed at absolute pixel
 * coordinates inside a parent and described by parameters sent from the JS layer. create() adds it
 * to the parent and wires clicks, which are reported to JS and then passed to the parent cover
 * view found through LMACoverBaseManager. setParam() reads identity fields, style values and
 * geometry, and on any geometry key asks the parent LMACoverView to recalculate its children.
 * Events go to JS through the bridge named by mBridgeId, and detaching from the window unregisters
 * the view.
 */
package com.wellebex.miniapp.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wellebex.gmubase.Interface.INativePlugin;
import com.wellebex.gmubase.Interface.INativePluginEvent;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.manager.LMACoverBaseManager;
import com.wellebex.miniapp.manager.NativePluginHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * cover-view, image的基类
 */
public class LMACoverBaseView extends FrameLayout implements INativePlugin {

    /**
     * Unit suffix stripped from fontSize and borderWidth strings before they are parsed as
     * numbers.
     */
    public static final String PX = "px";
    public static final String KEY_COLOR = "color";
    public static final String KEY_CSS_PARAMS = "cssParams";
    public static final String KEY_EVENTS = "events";
    public static final String KEY_EVENT = "event";
    public static final String KEY_REF = "ref";
    public static final String KEY_DATA = "data";
    public static final String KEY_PARENT_REF = "parentRef";
    public static final String KEY_X = "x";
    public static final String KEY_Y = "y";
    public static final String KEY_WIDTH = "w";
    public static final String KEY_HEIGHT = "h";
    public static final String KEY_VISIBLE = "visible";
    public static final String KEY_FONT_SIZE = "fontSize";
    public static final String KEY_FONT_WEIGHT = "fontWeight";
    public static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    public static final String KEY_BORDER_COLOR = "borderColor";
    public static final String KEY_BORDER_WIDTH = "borderWidth";
    public static final String KEY_TEXT = "text";
    public static final String KEY_OVERFLOW = "overflow";

    public static final String NORMAL = "normal";
    public static final String BOLD = "bold";
    public static final String SCROLL = "scroll";
    public static final String UNDEFINED = "undefined";
    public static final String HASHTAG = "#";



    public static final String EVENT_LOAD = "load";
    public static final String EVENT_ERROR = "error";
    public static final String EVENT_ONCLICK = "onclick";


    /**
     * Length of "#" followed by eight hex digits, such as "#11223344", which setParam reads as
     * rrggbbaa.
     */
    private static final int ARGB_LENGTH = 9;
    /**
     * Length of "#" followed by six hex digits, which setParam stores unchanged.
     */
    private static final int RGB_LENGTH = 7;

    /**
     * 插件组件类型
     */
    public String mType;

    /**
     * js层创建的唯一标识，用来匹配native层的对应组件
     */
    public String mRef;

    /**
     * 所在的页面ID
     */
    public String mPageId;

    /**
     * 父组件(LMACoverView)的ref
     */
    public String mParentRef;

    /**
     * Names the JS bridge whose event manager receives this view's events; set from the
     * lmabridgeid parameter.
     */
    public String mBridgeId;

    /**
     * Position and size in pixels as last applied; setParam compares new rounded values against
     * these to skip unchanged ones.
     */
    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;
    /**
     * Set to true whenever a geometry key arrives in setParam; nothing in this class sets it back
     * to false.
     */
    public boolean mNeedReMeasure = false;
    public String[] mEvents;



    /**
     * Style values parsed by setParam; this class only stores them and does not apply them to its
     * own drawing.
     */
    public CSSParamStruct LMACoverCSSParams = new CSSParamStruct();


    public LMACoverBaseView(Context context) {
        this(context, null);
    }

    public LMACoverBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setEventListener(INativePluginEvent pluginEvent) {

    }

    @Override
    public void setPluginId(String pluginId) {

    }

    @Override
    public String getPluginId() {
        return null;
    }

    @Override
    public void create(String type, int x, int y, int width, int height, ViewGroup parent) {
        // Size goes into the layout params while the position is applied through setX/setY, so the
        // view is placed absolutely within its parent.
        mType = type;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;

        // Without a parent the fields are stored but the view is not added anywhere and gets no
        // layout params.
        if (parent != null){
            parent.addView(this, new ViewGroup.LayoutParams(mWidth, mHeight));
            setX(x);
            setY(y);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click is first reported to JS for this view's own ref.
                sendNativePluginEvent(EVENT_ONCLICK, null);
                // 点击事件同时传递给父组件
                if (!TextUtils.isEmpty(mParentRef)) {
                    // A holder carrying only the page id and the parent ref serves as the lookup
                    // key for the parent plugin.
                    NativePluginHolder pluginHolder = new NativePluginHolder();
                    pluginHolder.pageid = mPageId;
                    pluginHolder.ref = mParentRef;
                    INativePlugin plugin = LMACoverBaseManager.getInstance().getPlugin(pluginHolder);

                    // callOnClick needs API level 15, so on older devices only this view's own
                    // event is sent.
                    if (plugin instanceof LMACoverView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        ((LMACoverView) plugin).callOnClick();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(JSONObject state) {

    }

    @Override
    public void setParam(JSONObject param) {
        if (param == null) {
            return;
        }
        // Identity keys are read before the cssParams check, so they are stored even when no style
        // block is sent.
        if (param.has(KEY_REF)) {
            mRef = param.optString(KEY_REF);
        }
        if (param.has(KEY_PARENT_REF)) {
            mParentRef = param.optString(KEY_PARENT_REF);
        }

        if (param.has("lmabridgeid")) {
            mBridgeId = param.optString("lmabridgeid");
        }
        if (param.has("lmaPageid")) {
            mPageId = param.optString("lmaPageid");
        }
        // Without cssParams the method returns here, so visibility and geometry keys in the same
        // call are not applied.
        if (!param.has(KEY_CSS_PARAMS)) {
            return;
        }
        JSONObject cssParams = param.optJSONObject(KEY_CSS_PARAMS);
        // fontsize
        if (cssParams.has(KEY_FONT_SIZE)) {
            String fontSize = cssParams.optString(KEY_FONT_SIZE);
            if (!TextUtils.isEmpty(fontSize) && !UNDEFINED.equals(fontSize)) {
                // For example "14px" becomes "14"; isDigitsOnly then accepts only whole numbers,
                // so "14.5" or "-1" leave the previous size in place.
                if (fontSize.endsWith(PX)) {
                    fontSize = fontSize.substring(0, fontSize.length() - 2);
                }
                if (TextUtils.isDigitsOnly(fontSize)) {
                    LMACoverCSSParams.fontSize = Float.valueOf(fontSize);
                }
            }
        }
        // fontweight
        if (cssParams.has(KEY_FONT_WEIGHT)) {
            String fontWeight = cssParams.optString(KEY_FONT_WEIGHT);
            if (!TextUtils.isEmpty(fontWeight) && !UNDEFINED.equals(fontWeight)) {
                LMACoverCSSParams.fontWeight = fontWeight;
            }
        }

        // color
        if (cssParams.has(KEY_COLOR)) {
            String color = cssParams.optString(KEY_COLOR);
            if (!TextUtils.isEmpty(color) && !UNDEFINED.equals(color)) {
                //#+ffffffff rr gg bb aa-->a r g b   -> #+aarrggbb
                //#rrggbb
                if (color.length() == ARGB_LENGTH) {
                    String tempColor = color.substring(color.length() - 2);
                    LMACoverCSSParams.color = HASHTAG + tempColor + color.substring(1, 7);
                } else if (color.length() == RGB_LENGTH) {
                    LMACoverCSSParams.color = color;
                } else {

                    // Any other length, such as a three-digit short form or a color name, falls
                    // back to opaque black.
                    LMACoverCSSParams.color = "#000000";
                }
            }
        }

        // backgroundcolor
        if (cssParams.has(KEY_BACKGROUND_COLOR)) {
            String bgColor = cssParams.optString(KEY_BACKGROUND_COLOR);
            if (!TextUtils.isEmpty(bgColor) && !UNDEFINED.equals(bgColor)) {
                if (bgColor.length() == ARGB_LENGTH) {
                    String tempColor = bgColor.substring(bgColor.length() - 2);
                    LMACoverCSSParams.backgroundColor = HASHTAG + tempColor + bgColor.substring(1, 7);
                } else if (bgColor.length() == RGB_LENGTH) {
                    LMACoverCSSParams.backgroundColor = bgColor;
                } else {
                    // An unrecognised background length falls back to fully transparent instead of
                    // black.
                    LMACoverCSSParams.backgroundColor = "#00000000";
                }
            }
        }

        // bordercolor
        if (cssParams.has(KEY_BORDER_COLOR)) {
            String boderColor = cssParams.optString(KEY_BORDER_COLOR);
            if (!TextUtils.isEmpty(boderColor) && !UNDEFINED.equals(boderColor)) {
                if (boderColor.length() == ARGB_LENGTH) {
                    String tempColor = boderColor.substring(boderColor.length() - 2);
                    LMACoverCSSParams.borderColor = HASHTAG + tempColor + boderColor.substring(1, 7);
                } else if (boderColor.length() == RGB_LENGTH) {
                    LMACoverCSSParams.borderColor = boderColor;
                } else {
                    // Unrecognised border color lengths fall back to opaque black, like the text
                    // color.
                    LMACoverCSSParams.borderColor = "#000000";
                }
            }
        }
        // borderwidth
        if (cssParams.has(KEY_BORDER_WIDTH)) {
            String boderWidth = cssParams.optString(KEY_BORDER_WIDTH);
            if (!TextUtils.isEmpty(boderWidth) && !UNDEFINED.equals(boderWidth)) {
                // Same suffix stripping and whole-number rule as fontSize, e.g. "2px" gives 2.0.
                if (boderWidth.endsWith(PX)) {
                    boderWidth = boderWidth.substring(0, boderWidth.length() - 2);
                }
                if (TextUtils.isDigitsOnly(boderWidth)) {
                    LMACoverCSSParams.borderWidth = Float.valueOf(boderWidth);
                }
            }
        }

        // Captured once; width and height changes below are written into this object and take
        // effect only when setLayoutParams runs.
        ViewGroup.LayoutParams layoutParam = getLayoutParams();
        if (param.has(KEY_VISIBLE)) {
            // If visible is not a boolean, the current state is the default, so visibility stays
            // as it is.
            boolean visible = param.optBoolean(KEY_VISIBLE, getVisibility() == VISIBLE);
            if (visible) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        }
        // Sentinel that stays MIN_VALUE only when none of x, y, w or h is present; any present
        // key, even with an unchanged value, triggers the relayout below.
        int count = Integer.MIN_VALUE;
        if (param.has(KEY_X)) {
            // Adding 0.5 before the int cast rounds positive values half up: 10.4 gives 10 and
            // 10.5 gives 11, while -2.7 + 0.5 = -2.2 truncates to -2.
            count = (int) (param.optDouble(KEY_X) + 0.5);
            if (count != mX) {
                mX = count;
                setX(mX);
            }
        }
        if (param.has(KEY_Y)) {
            count = (int) (param.optDouble(KEY_Y) + 0.5);
            if (count != mY) {
                mY = count;
                setY(mY);
            }
        }
        if (param.has(KEY_WIDTH)) {
            count = (int) (param.optDouble(KEY_WIDTH) + 0.5);
            if (count != mWidth) {
                mWidth = (int) (param.optDouble(KEY_WIDTH) + 0.5);
                layoutParam.width = mWidth;
            }
        }
        if (param.has(KEY_HEIGHT)) {
            count = (int) (param.optDouble(KEY_HEIGHT) + 0.5);
            if (count != mHeight) {
                mHeight = count;
                layoutParam.height = mHeight;
            }
        }

        // Layout params are reapplied and the parent cover view, looked up by page id and parent
        // ref, recalculates its children.
        if (count != Integer.MIN_VALUE) {
            mNeedReMeasure = true;
            setLayoutParams(layoutParam);

            NativePluginHolder pluginHolder = new NativePluginHolder();
            pluginHolder.pageid = mPageId;
            pluginHolder.ref = mParentRef;
            INativePlugin plugin = LMACoverBaseManager.getInstance().getPlugin(pluginHolder);
            if (plugin instanceof LMACoverView) {
                ((LMACoverView) plugin).calculateChildViews();
            }
        }
    }

    @Override
    public JSONObject getParam() {
        return null;
    }

    @Override
    public void destroy() {
        // Drops this view's registration for its page and ref from LMACoverBaseManager, so later
        // lookups of that ref no longer find it.
        LMACoverBaseManager.getInstance().unregisterPlugin(mPageId, mRef);
    }

    /**
     * 向js层发送插件事件
     *
     * @param eventName 事件名称
     */
    public void sendNativePluginEvent(String eventName, JSONObject data) {

        // The payload has the shape {ref, event, data}; a null data becomes an empty object so JS
        // always receives an object.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_REF, mRef);
            jsonObject.put(KEY_EVENT, eventName);
            if (data == null) {
                jsonObject.put(KEY_DATA, new JSONObject());
            } else {
                jsonObject.put(KEY_DATA, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The bridge is looked up by mBridgeId on every call, so setParam must have supplied
        // lmabridgeid before any event is sent.
        LMAJSCoreManager.getInstance().getBridgeEventManager(mBridgeId).sendOnNativePluginEvent(mType, mPageId, jsonObject);
    }


    /**
     * 组件的样式参数
     */
    public class CSSParamStruct {
        /**
         * 字体大小
         */
        public float fontSize = 16;    //px
        /**
         * 字体粗细
         */
        public String fontWeight = NORMAL;
        /**
         * 字体颜色
         */
        public String color = "#000000";
        /**
         * 背景颜色
         */
        public String backgroundColor = "#00000000";

        /**
         * Opaque black by default; setParam also uses it for border colors of an unrecognised
         * length.
         */
        public String borderColor = "#000000";

        /**
         * Zero by default; setParam sets it only from whole-number values.
         */
        public float borderWidth = 0;

    }


    @Override
    protected void onDetachedFromWindow() {
        // The superclass runs first, then destroy() drops the registration, so removing the view
        // from the window also unregisters it.
        super.onDetachedFromWindow();
        destroy();
    }
}
