/*
 * A cover container that can show one line of text and host child views, optionally inside a
 * vertically scrolling area. setParam decides scrolling only on its first call, when
 * cssParams.overflow is "scroll", and it keeps that choice afterwards. Colors, font size and
 * weight come from the static LMACoverCSSParams fields, not directly from the JSON. Children go
 * into the scroll content frame when it exists and otherwise straight into this view. Each child
 * added to the frame triggers a recomputation of the content height from the lowest child bottom
 * edge.
 */
package com.wellebex.miniapp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.wellebex.miniapp.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class LMACoverView extends LMACoverBaseView {
    /**
     * Set only for Activity contexts; createText and createScrollView do nothing while it is null.
     */
    private WeakReference<Activity> mContext;

    private TextView mTextView = null;

    private NestedScrollView mScrollView = null;
    private MeasuredFrameLayout mScrollFrameView = null;
    /**
     * Null until the first setParam, then true or false for good, because both assignments run
     * only while it is null.
     */
    private Boolean mCanScroll = null;
    /**
     * Last content height pushed to the scroll frame, kept so an unchanged height causes no
     * resize.
     */
    private int mLastAllChildViewsHeight = 0;

    public LMACoverView(Context context) {
        super(context);
        if(context != null && context instanceof Activity){
            mContext = new WeakReference<Activity>((Activity)context);
        }
    }


    /**
     * 解析入参
     *
     * @param jsonObject 参数
     */
    @Override
    public void setParam(JSONObject jsonObject) {
        super.setParam(jsonObject);

        if (jsonObject != null && jsonObject.has("cssParams")) { // 有样式信息字段
            JSONObject style = jsonObject.optJSONObject("cssParams");
            if (style != null) {
                String overflowY = style.optString("overflow");
                // Only "scroll" turns scrolling on; any other value, such as "auto", leaves it
                // off.
                if ("scroll".equals(overflowY)) { // 需要有scroll属性
                    if (null == mCanScroll) {
                        // 可以 scroll
                        mCanScroll = true;
                        createScrollView();
                    }
                }
            }
        }
        //如果没有可以 scroll，则都是 不可以scroll
        if (null == mCanScroll) {
            mCanScroll = false;
        }
        try {
            // 设置背景色
            int color = Color.parseColor(LMACoverCSSParams.backgroundColor);
            setBackgroundColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            setBackgroundColor(Color.TRANSPARENT);
        }
        // 设置文字
        if (jsonObject != null && jsonObject.has("text")) {
            String contentText = jsonObject.optString("text");
            // The text view is created once and then reused. When scrolling is on,
            // createScrollView has already run, so the text lands inside the scroll frame.
            createText();
            if (null != mTextView) {
                mTextView.setText(contentText);
            }
        }

        // Styling is reapplied on every setParam once a text view exists, even when this call
        // carries no "text".
        if (null != mTextView) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, LMACoverCSSParams.fontSize);
            mTextView.setGravity(Gravity.LEFT | Gravity.TOP);
            mTextView.setSingleLine();

            // 文字色
            if (!TextUtils.isEmpty(LMACoverCSSParams.color)) {
                try {
                    int textColor = Color.parseColor(LMACoverCSSParams.color);
                    mTextView.setTextColor(textColor);
                } catch (Exception e) {
                    e.printStackTrace();
                    mTextView.setTextColor(Color.BLACK);
                }
            }

            // 设置是否是纯文字的加粗
            if ("bold".equals(LMACoverCSSParams.fontWeight)) {//设置纯文字的粗体
                mTextView.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                mTextView.setTypeface(Typeface.DEFAULT);
            }

        }
    }

    /**
     * With a scroll frame, the child goes into it and the content height is recomputed; otherwise
     * it is added directly to this view.
     */
    public void addChild(View child, FrameLayout.LayoutParams layoutParams) {
        if (null != mScrollFrameView) {
            mScrollFrameView.addView(child, layoutParams);
            calculateChildViews();
        } else {
            this.addView(child, layoutParams);
        }
    }

    public void removeChild(View view) {
        if (null != mScrollFrameView) {
            mScrollFrameView.removeView(view);
        } else {
            this.removeView(view);
        }
    }

    public void createText() {
        if (null == mTextView && null != mContext) {
            mTextView = new TextView(mContext.get());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            addChild(mTextView, layoutParams);
        }
    }

    public void createScrollView() { //如果可以scroll，则创建
        if (null == mScrollView && null != mContext) {
            mScrollView = new NestedScrollView(mContext.get(), getAttributeSet());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            addView(mScrollView, layoutParams);

            // The content frame matches the parent's width and wraps its height, with a minimum of
            // this view's size so it fills at least the visible area.
            FrameLayout.LayoutParams scrollFrameViewParams = new FrameLayout.LayoutParams(-1, -2);
            mScrollFrameView = new MeasuredFrameLayout(mContext.get());
            // Taps on the content are passed on as a click on this view; callOnClick needs API 15
            // or later.
            mScrollFrameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        callOnClick();
                    }
                }
            });
            mScrollFrameView.setLayoutParams(scrollFrameViewParams);
            mScrollFrameView.setMinimumHeight(mHeight);
            mScrollFrameView.setMinimumWidth(mWidth);
            mScrollView.addView(mScrollFrameView);
        }
    }

    /**
     * Builds the scrollbar attributes from R.xml.lma_nested_scrollbar. next leaves the start of
     * the document and nextTag moves on to the first start tag. If positioning fails, the parser
     * is still wrapped; null is returned only when loading the resource itself throws.
     */
    private AttributeSet getAttributeSet() { //使用 XmlPullParser 获取 AttributeSet
        try {
            XmlPullParser parser = this.getResources().getXml(R.xml.lma_nested_scrollbar);
            try {
                // 移动到第一个标签
                parser.next();
                parser.nextTag();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return Xml.asAttributeSet(parser);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The content height is the largest bottom edge among the frame's children, skipping the text
     * view. Cover views use mY + mHeight, and other views use getY plus their layout-param height.
     * For example, children at mY 0 with height 100 and at mY 150 with height 200 give 350.
     */
    public void calculateChildViews() {
        if (null != mScrollFrameView) {
            int childCnt = mScrollFrameView.getChildCount();
            if (childCnt > 0) {
                // 根据scrollview下放置的组件，计算出总体位置
                int childMaxY = 0;
                View tempView = null;
                LMACoverBaseView childCoverBaseView = null;
                // The text view added by createText is skipped.
                for (int i=0; i<childCnt; i++) { //略过文字View
                    tempView = mScrollFrameView.getChildAt(i);
                    if (null != tempView && tempView != mTextView) {
                        if (tempView instanceof LMACoverBaseView) {
                            childCoverBaseView = (LMACoverBaseView)tempView;
                            if (childCoverBaseView.mY + childCoverBaseView.mHeight > childMaxY) {
                                childMaxY = childCoverBaseView.mY + childCoverBaseView.mHeight;
                            }
                        } else if (tempView.getY() + tempView.getLayoutParams().height > childMaxY) {
                            childMaxY = (int)tempView.getY() + tempView.getLayoutParams().height;
                        }
                    }
                }

                // The frame is resized only when the height differs from the last value pushed.
                if (mLastAllChildViewsHeight != childMaxY) {
                    mLastAllChildViewsHeight = childMaxY;
                    mScrollFrameView.forceUpdateSize(mWidth, childMaxY, true);
                }
            }
        }
    }

}
