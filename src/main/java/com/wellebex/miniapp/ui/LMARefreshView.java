/*
 * Wraps a content view in a pull-to-refresh frame. A header container sits behind the content,
 * hidden one header height above the top, and a vertical drag that begins while the scrollable
 * child is at its top moves the content down and slides the header in. dispatchTouchEvent tracks
 * the gesture and updateHeaderHeight maps the finger offset to view translations. On release,
 * doUpAction either settles at the header height, starts the header animation and notifies the
 * pull-down listener, or settles back at zero; mSpinner carries the settled offset into the next
 * gesture. setPullDownIconPath can replace the default loading view with a still or animated icon
 * read from a local path or downloaded and cached by URL hash.
 */
package com.wellebex.miniapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellebex.animationimage.apng.ApngDrawable;
import com.wellebex.animationimage.apng.decode.ApngParser;
import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.widget.GmuGifView;
import com.wellebex.miniapp.ILMAPullDownListener;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.RefreshViewContainer;
import com.wellebex.miniapp.manager.LMAInterceptor;
import com.wellebex.miniapp.util.ImageDownloader;
import com.wellebex.miniapp.util.PullDownIconsAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LMARefreshView extends FrameLayout {

    /**
     * base refresh view
     */
    private RefreshViewContainer refreshViewContainer = null;
    /**
     * Default indicator placed inside the header container; setStyle styles it, and a custom icon
     * replaces it in the container.
     */
    private LMARefreshLoadingView mLoadingView = null;
    private LinearLayout mContent = null;
    /**
     * height
     */
    private int mLoadingViewSize = 0;
    /**
     * pull down listener
     */
    private ILMAPullDownListener mListener = null;
    /**
     * need pull refresh
     */
    private boolean mEnablePullRefresh = false;
    /**
     * touch status
     */
    private boolean mIsBeingDragged = false;
    /**
     * Set once a move passes the touch slop with more vertical than horizontal travel; it stays
     * set until up or cancel, so later moves skip the slop check.
     */
    private boolean isDragVertical = false;
    /**
     * While true, dispatchTouchEvent consumes every event without passing any to children.
     */
    private boolean isOnRefreshingAnim = false;
    /**
     * scroll view
     */
    private View mScrollableView = null;
    /**
     * touch position
     */
    private float mTouchY = -1;
    private float mTouchX = -1;
    /**
     * Last offset forwarded to the children while the finger pushes above the rest position; a
     * negative value keeps that forwarding active on the next move.
     */
    private float mLastDy;
    /**
     * Finger offset matching the settled content translation, set by resetHeader as toY times
     * OFFSET_RADIO, e.g. a 128px open header gives 230.4.
     */
    private float mSpinner;
    /**
     * Copy of mSpinner taken at ACTION_DOWN and added to each move's dy, so a new drag starts from
     * the current rest position.
     */
    private float mTouchSpinner;
    private float mTouchSlop;

    /**
     * Synthetic ACTION_DOWN sent to children when the drag turns into scrolling the content
     * upward; non-null means that synthetic stream is open and must be ended by a cancel, up or
     * cancel.
     */
    private MotionEvent mFalsifyEvent;
    /**
     * Whether children accepted ACTION_DOWN; if so they get ACTION_CANCEL once this view takes
     * over the drag.
     */
    private boolean childViewNeedTouchEvent;

    /**
     * Guards onPullDown so the listener fires once per refresh; stopPullDown clears it, and while
     * it is set an icon swap leaves the header's position alone.
     */
    private boolean isLoadingViewShowing = false;
    /**
     * 首次加载
     */
    private boolean isFirstLoad = true;
    /**
     * 是否需要更换图标
     */
    private boolean remoteIsNeedLoad = false;

    /**
     * Icon path as given, then normalized and, for a URL base, made absolute by
     * addCustomPullDownView.
     */
    private String pullDownIconPath;

    public static final String STYLE_DARK = "dark";
    public static final String STYLE_LIGHT = "light";
    /**
     * Drag resistance: content moves the finger distance divided by this, e.g. a 180px drag moves
     * the content 100px.
     */
    private static final float OFFSET_RADIO = 1.8f;
    /**
     * Header height in dp, converted to pixels for mLoadingViewSize and for the custom icon's
     * layout height.
     */
    private static final int DEFAULTHEIGHT = 64;

    public LMARefreshView(Context context) {
        this(context, null);
    }

    /**
     * Builds a two-layer stack: the header container at index 0, 64dp tall with the loading view
     * 28dp below its top, then the content layout at index 1 so it draws over the header. The
     * header starts translated up by its own height, hidden until the content moves down.
     */
    public LMARefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadingView = new LMARefreshLoadingView(context);
        mLoadingViewSize = GmuUtils.dip2px(context, DEFAULTHEIGHT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mLoadingViewSize);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = GmuUtils.dip2px(context, 28);

        refreshViewContainer = new RefreshViewContainer(context);
        refreshViewContainer.addView(mLoadingView, lp2);
        addView(refreshViewContainer, 0, lp);
        refreshViewContainer.setTranslationY(-mLoadingViewSize);
        mContent = new LinearLayout(context);
        LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = (float) configuration.getScaledTouchSlop();

        //add loadingview and content into container
        addView(mContent, 1, lpp);
    }

    /**
     * Views go into mContent rather than this frame so they move with the content translation;
     * each call adds another child.
     */
    public void setContent(View view) {
        if (view != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mContent.addView(view, lp);
        }
    }

    /**
     * Its vertical scroll state decides whether a downward drag may open the header; it must be
     * set before pull-down is enabled, since isChildViewScrollTop reads it without a null check.
     */
    public void setRealScrollView(View ref) {
        this.mScrollableView = ref;
    }

    /**
     * Returns true when this view handled the event; anything not marked handled falls through to
     * normal dispatch at the end.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        //if disable pull refresh ,let child view process itself
        if(!mEnablePullRefresh){
            return super.dispatchTouchEvent(e);
        }
        //if refreshing
        if(isOnRefreshingAnim){
            return true;
        }

        boolean canProcess = false;
        int action = e.getAction();
        float ey = e.getRawY();
        float ex = e.getRawX();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                // Anchor the gesture and pass the down to children so they can still tap or scroll
                // if no pull starts; canProcess prevents a second dispatch below.
                mTouchY = ey;
                mTouchX = ex;
                mLastDy = 0;
                mTouchSpinner = mSpinner;
                mIsBeingDragged = false;
                childViewNeedTouchEvent = super.dispatchTouchEvent(e);
                canProcess = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ey - mTouchY;
                float dx = ex - mTouchX;
                boolean startDragging = false;
                // A drag starts once per gesture: downward when the child is at its top, or upward
                // while the header animation is running, so an open header can be pushed back.
                if (!mIsBeingDragged && (isDragVertical || ((Math.abs(dy) >= mTouchSlop) && (Math.abs(dx) < Math.abs(dy))))) {
                    isDragVertical = true;
                    if (dy > 0 && isChildViewScrollTop()) {
                        startDragging = true;
                        // Re-anchoring sets dy to exactly the slop, dropping any overshoot; e.g.
                        // slop 16, down at 300 and first move at 330 gives dy 30 before and 16
                        // after.
                        mTouchY = ey - mTouchSlop;
                    } else if (dy < 0 && refreshViewContainer.isAnimStarted()) {
                        startDragging = true;
                        // Upward case mirrors the downward one, leaving dy at minus the slop.
                        mTouchY = ey + mTouchSlop;
                    }

                    if (startDragging) {
                        mIsBeingDragged = true;
                        dy = ey - mTouchY;
                        // Children that accepted the down are cancelled so they stop handling a
                        // gesture the header now owns.
                        if (childViewNeedTouchEvent) {
                            e.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(e);
                        }
                    }

                }
                if (mIsBeingDragged) {
                    // Total offset from the rest position; e.g. resting open at 230 and dragging
                    // up 100 gives top 130.
                    int top = (int) (dy + mTouchSpinner);
                    // Negative top means the finger pushed above the rest position, so the
                    // movement is handed to the content as synthetic scrolling; a negative mLastDy
                    // keeps this path active until top is positive again.
                    if (top < 0 || mLastDy < 0) {
                        mLastDy = top;
                        long eventdownTime = e.getEventTime();
                        if (mFalsifyEvent == null) {
                            // First synthetic event starts a new down for the children at the
                            // anchor point; later moves reuse that stream.
                            mFalsifyEvent = MotionEvent.obtain(eventdownTime, eventdownTime, MotionEvent.ACTION_DOWN, ex, mTouchY, 0);
                            super.dispatchTouchEvent(mFalsifyEvent);
                        }
                        // Placed at anchor plus top, so the children see only the movement beyond
                        // the rest position.
                        MotionEvent ee = MotionEvent.obtain(eventdownTime, eventdownTime, MotionEvent.ACTION_MOVE, mTouchX + dx, mTouchY + mLastDy, 0);
                        super.dispatchTouchEvent(ee);
                        // If the finger comes back down while the child is at its top again,
                        // re-anchor here and drop the resting offset so the pull restarts from
                        // zero.
                        if (top > 0 && isChildViewScrollTop()) {
                            mTouchY = ey;
                            top = 0;
                            mTouchSpinner = 0;
                        }
                        // Still above rest: close the header if it was open and skip
                        // updateHeaderHeight so the content is never translated negatively.
                        if (top < 0) {
                            if (mSpinner != 0) {
                                updateHeaderHeight(0);
                            }
                            ee.recycle();
                            canProcess= true;
                            break;
                        } else {
                            // Back at zero or below: end the synthetic stream with a cancel and go
                            // on dragging the header.
                            if (mFalsifyEvent != null) {
                                mFalsifyEvent = null;
                                ee.setAction(MotionEvent.ACTION_CANCEL);
                                super.dispatchTouchEvent(ee);
                            }
                        }
                        ee.recycle();
                    }
                    updateHeaderHeight(top);
                    canProcess= true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (action == MotionEvent.ACTION_UP) {
                    // Only an up clears the anchor; a cancel leaves it.
                    mTouchY = -1;
                }
                isDragVertical = false;
                // Close the synthetic stream with the same action type at the current finger
                // height.
                if (mFalsifyEvent != null) {
                    mFalsifyEvent.recycle();
                    mFalsifyEvent = null;
                    long eventtime = e.getEventTime();
                    MotionEvent event = MotionEvent.obtain(eventtime, eventtime, e.getAction(), mTouchX, ey, 0);
                    super.dispatchTouchEvent(event);
                    event.recycle();
                }
                // Settles the header on every up or cancel, even when no drag took place.
                doUpAction();
                // Without an active drag the event falls through to the children.
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    canProcess= true;
                    break;
                }
        }
        if(!canProcess){
            canProcess = super.dispatchTouchEvent(e);
        }
        return canProcess;
    }

    /**
     * action when up
     */
    private void doUpAction() {
        // Threshold is one header height of content movement, e.g. 128px at density 2, which needs
        // 230.4px of finger travel; less than that closes.
        if (mContent.getTranslationY() >= mLoadingViewSize) {
            resetHeader(mLoadingViewSize);
            refreshViewContainer.startAnim();
        } else {
            resetHeader(0);
            refreshViewContainer.stopAnim();
        }
    }

    /**
     * our content is scroll top or not
     **/
    private boolean isChildViewScrollTop() {
        // Treated as at top when the view cannot scroll up further, or when it is translated up by
        // more than a header height.
        return !this.mScrollableView.canScrollVertically(-1) || this.mScrollableView.getTranslationY() < -mLoadingViewSize;
    }

    /**
     * update height
     */
    private void updateHeaderHeight(int top) {
        // The header follows the content until the content has moved one header height, then stays
        // pinned at zero; e.g. with a 128px header, top 180 gives content 100 and header -28, and
        // top 300 gives content about 166.7 and header 0.
        mContent.setTranslationY(top / OFFSET_RADIO);
        if (mContent.getTranslationY() >= mLoadingViewSize) {
            refreshViewContainer.setTranslationY(0);
        } else {
            refreshViewContainer.setTranslationY(top / OFFSET_RADIO - mLoadingViewSize);
        }
    }

    /**
     * animate content and header to the given offset
     */
    private void resetHeader(final int toY) {
        // Store the finger offset matching toY so the next drag continues from this rest position.
        mSpinner = (float) toY * OFFSET_RADIO;
        // Posted so the distances below are computed from the translations current when the
        // runnable runs on the UI thread.
        mContent.post(new Runnable() {
            @Override
            public void run() {
                // TranslateAnimation offsets are relative to the current translation, so dis is
                // the remaining distance; e.g. content at 100 and toY 128 animates 28px.
                int dis = (int) (toY - mContent.getTranslationY());
                DecelerateInterpolator interpolator = new DecelerateInterpolator();
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, dis);
                translateAnimation.setInterpolator(interpolator);
                translateAnimation.setFillAfter(true);
                translateAnimation.setDuration(300);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Fill-after only affects drawing, so the real translation is set and the
                        // animation cleared to make the drawn position and view properties agree.
                        if (toY == 0) {
                            mContent.setTranslationY(0);
                            mContent.setY(0);
                            mContent.clearAnimation();
                        } else {
                            mContent.setTranslationY(toY);
                            mContent.setY(toY);
                            mContent.clearAnimation();
                            //just one time show loding image
                            if (!isLoadingViewShowing) {
                                isLoadingViewShowing = true;
                                if (mListener != null)
                                    mListener.onPullDown();
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mContent.startAnimation(translateAnimation);
                // Header target is toY minus its height: for toY equal to the height it ends at 0,
                // for toY 0 it ends hidden at minus the height; e.g. header at -28 with toY 128
                // moves 28px.
                int dis2 = (int) (toY - refreshViewContainer.getTranslationY() - mLoadingViewSize);
                TranslateAnimation translateAnimation2 = new TranslateAnimation(0, 0, 0, dis2);
                translateAnimation2.setInterpolator(interpolator);
                translateAnimation2.setFillAfter(true);
                translateAnimation2.setDuration(300);
                translateAnimation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only the closing case commits the header position; when opening,
                        // fill-after keeps the header drawn at its target.
                        if (toY == 0) {
                            refreshViewContainer.setTranslationY(-mLoadingViewSize);
                            refreshViewContainer.setY(-mLoadingViewSize);
                            refreshViewContainer.clearAnimation();
                            refreshViewContainer.stopAnim();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                refreshViewContainer.startAnimation(translateAnimation2);
            }
        });
    }

    /**
     * Off by default; while off, touches go straight to the children.
     */
    public void enablePullDown(boolean enablePullRefresh) {
        this.mEnablePullRefresh = enablePullRefresh;
    }

    public void setOnPullDownListener(ILMAPullDownListener listener) {
        this.mListener = listener;
    }

    /**
     * Opens the header from code; onPullDown fires when the content animation ends unless a
     * refresh is already showing.
     */
    public void startPullDown() {
        refreshViewContainer.startAnim();
        resetHeader(mLoadingViewSize);
    }

    /**
     * Clearing the flag here lets the next open notify the listener again.
     */
    public void stopPullDown() {
        resetHeader(0);
        isLoadingViewShowing = false;
    }

    /**
     * set background
     **/
    public void setBGColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Runs on the first call and afterwards only when a deferred download set remoteIsNeedLoad;
     * both flags are cleared even while a download may still be pending.
     */
    public void setPullDownIconPath(String basePath, String pullDownIcon) {
        if(!isFirstLoad && !remoteIsNeedLoad)
            return;

        pullDownIconPath = pullDownIcon;

        addCustomPullDownView(basePath);

        isFirstLoad = false;
        remoteIsNeedLoad = false;
    }


    private void addCustomPullDownView( String basePath){
        if(TextUtils.isEmpty(pullDownIconPath)){
            return ;
        }

        // A leading dot and then a leading slash are stripped, e.g. ./img/a.png becomes img/a.png
        // with file name a.png.
        if(pullDownIconPath.startsWith(".")){
            pullDownIconPath = pullDownIconPath.substring(1);
        }
        if(pullDownIconPath.startsWith("/")){
            pullDownIconPath = pullDownIconPath.substring(1);
        }

        final String fileName = pullDownIconPath.substring(pullDownIconPath.lastIndexOf("/") + 1);

        View imageView = null;
        // GIFs need an animated view: ImageView with ImageDecoder from API 28, GmuGifView below;
        // loadGifImage casts using the same version check.
        if(fileName.contains(".gif")){
            if (Build.VERSION.SDK_INT >= 28) {
                imageView = new ImageView(getContext());
                ((ImageView)imageView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView = new GmuGifView(getContext());
                ((GmuGifView)imageView).setScaleType(7);
            }
        }else{
            imageView = new ImageView(getContext());
            ((ImageView)imageView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        final View iconImage = imageView;
       final  FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(getContext(), DEFAULTHEIGHT));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        iconImage.setLayoutParams(lp);

        // For an http or https base, a relative icon path is joined to the base URL, and the MD5
        // of the full URL names the cached file in ImageDownloader's storage directory.
        if((basePath != null )&& (basePath.startsWith("http://") ||basePath.startsWith("https://"))){
            if (!pullDownIconPath.startsWith("http://") && (!pullDownIconPath.startsWith("https://"))) {
                pullDownIconPath = basePath + File.separator + pullDownIconPath;
            }
            String md5="";
            try {
                md5 = MD5Utils.getInstance().getStringMD5(pullDownIconPath);
            }catch (IOException e){

            }
            // Cache hit: decode now; APNG files get an animated drawable, other files a bitmap.
            if(ImageDownloader.isFileExists(md5)){
                if(fileName.contains(".gif")) {
                    loadGifImage(iconImage,ImageDownloader.getStorageDirectory() + File.separator + md5);
                }
                else{
                    if(ApngParser.isApng(ImageDownloader.getStorageDirectory() + File.separator + md5)){
                        ApngDrawable drawable = ApngDrawable.fromFile(ImageDownloader.getStorageDirectory() + File.separator + md5);
                        ((ImageView) iconImage).setImageDrawable(drawable);
                    }else {
                        Bitmap bitmap = ImageDownloader.getBitmap(md5);
                        ((ImageView) iconImage).setImageBitmap(bitmap);
                    }
                }
                // The child at index 0 is removed, the container's children are replaced by the
                // icon, and the container goes back at index 0 so the content still draws over it;
                // when no refresh is showing the header is re-hidden at its full height.
                removeViewAt(0);
                if (!isLoadingViewShowing) {
                    mLoadingViewSize = GmuUtils.dip2px(getContext(), DEFAULTHEIGHT);
                    refreshViewContainer.setTranslationY(-mLoadingViewSize);
                }
                refreshViewContainer.removeAllViews();
                refreshViewContainer.setLayoutParams(lp);
                refreshViewContainer.addView(iconImage, lp);
                addView(refreshViewContainer, 0);
            }else{
                ArrayList<String> urls = new ArrayList<>(1);
                urls.add(pullDownIconPath);
                final String cacheKey = md5;
                // Download runs asynchronously; code 1 is taken to mean the file is cached under
                // cacheKey.
                new PullDownIconsAsyncTask(new LMAJSCoreManager.WebDataCallback() {
                    @Override
                    public void onResult(int code, String result) {
                        if(code==1) {
                            // While the header is animating the swap is deferred; remoteIsNeedLoad
                            // lets the next setPullDownIconPath call redo it from the cache.
                            if (refreshViewContainer.isAnimStarted()) {
                                remoteIsNeedLoad = true;
                                return;
                            }
                            if(fileName.contains(".gif")) {
                                loadGifImage(iconImage,ImageDownloader.getStorageDirectory() + File.separator + cacheKey);
                            }
                            else{
                                if(ApngParser.isApng(ImageDownloader.getStorageDirectory() + File.separator + cacheKey)){
                                    ApngDrawable drawable = ApngDrawable.fromFile(ImageDownloader.getStorageDirectory() + File.separator + cacheKey);
                                    ((ImageView) iconImage).setImageDrawable(drawable);
                                }else {
                                    Bitmap bitmap = ImageDownloader.getBitmap(cacheKey);
                                    ((ImageView) iconImage).setImageBitmap(bitmap);
                                }
                            }
                            removeViewAt(0);
                            if (!isLoadingViewShowing) {
                                mLoadingViewSize = GmuUtils.dip2px(getContext(), DEFAULTHEIGHT);
                                refreshViewContainer.setTranslationY(-mLoadingViewSize);
                            }
                            refreshViewContainer.removeAllViews();
                            refreshViewContainer.setLayoutParams(lp);
                            refreshViewContainer.addView(iconImage, lp);
                            addView(refreshViewContainer, 0);
                        }
                    }
                }).execute(urls,basePath);
            }
        }else {
            // Local files are first checked through LMAInterceptor for the current mini app key; a
            // completion code of 0 calls reCoverCompleteDialog.
            final String mpKey = HybridCore.getInstance().getCurretnXUIKey();

            if(LMAInterceptor.getInstance().needMiniCheckSafe(mpKey, basePath + File.separator +  pullDownIconPath)) {
                LMAInterceptor.getInstance().interceptFile(mpKey, basePath + File.separator + pullDownIconPath, new IInterceptListener() {

                    @Override
                    public void onComplete(int code, String message) {

                        if (code == 0) {
                            LMAInterceptor.getInstance().reCoverCompleteDialog(mpKey);
                        }
                    }
                });

            }
            // A failed decode returns early here, so the existing header content stays.
            if(GmuUtils.fileIsExists(basePath + File.separator + pullDownIconPath)) {
                boolean ret = false;
                if(fileName.contains(".gif")) {
                    ret = loadGifImage(iconImage,basePath + File.separator + pullDownIconPath);
                }
                else{
                    if(ApngParser.isApng(basePath + File.separator + pullDownIconPath)){
                        ApngDrawable drawable = ApngDrawable.fromFile(basePath + File.separator + pullDownIconPath);
                        ((ImageView) iconImage).setImageDrawable(drawable);
                        if(drawable == null)
                            ret = false;
                        else
                            ret = true;
                    }else {
                        Bitmap bitmap = BitmapFactory.decodeFile(basePath + File.separator + pullDownIconPath);
                        ((ImageView) iconImage).setImageBitmap(bitmap);
                        if(bitmap == null){
                            ret = false;
                        }else {
                            ret = true;
                        }
                    }
                }
                if(!ret){
                    return ;
                }
                removeViewAt(0);
                if (!isLoadingViewShowing) {
                    mLoadingViewSize = GmuUtils.dip2px(getContext(), DEFAULTHEIGHT);
                    refreshViewContainer.setTranslationY(-mLoadingViewSize);
                }
                refreshViewContainer.removeAllViews();
                refreshViewContainer.setLayoutParams(lp);
                refreshViewContainer.addView(iconImage, lp);
                addView(refreshViewContainer, 0);
            }
        }
    }

    /**
     * Returns whether the icon was set; iconImage must be an ImageView from API 28 and a
     * GmuGifView below, matching how addCustomPullDownView created it.
     */
    private boolean loadGifImage(View iconImage,String filePath){
        boolean ret;
        if(Build.VERSION.SDK_INT >= 28){
            ImageDecoder.Source source = ImageDecoder.createSource(new File(filePath));
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(source);
                if(drawable != null ) {
                    ((ImageView)iconImage).setImageDrawable(drawable);
                    // Animated GIFs decode to an Animatable drawable that must be started to play.
                    if(drawable instanceof Animatable){
                        ((Animatable) drawable).start();
                    }
                    ret = true;
                }else{
                    ret = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
        }else{
            ret = ((GmuGifView)iconImage).setMovieFilePath(filePath);
        }
        return ret;
    }

    /**
     * Only the exact light value selects the light style; any other string, null included, gives
     * dark.
     */
    public void setStyle(String stype) {
        if (mLoadingView == null) {
            return;
        }
        if (STYLE_LIGHT.equals(stype)) {
            mLoadingView.setLightSytle();
        } else  {
            mLoadingView.setDarkStyle();
        }
    }
}
