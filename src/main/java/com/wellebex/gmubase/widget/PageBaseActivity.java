/*
 * Base activity of the framework's pages. onCreate reads the GMU config JSON from the intent,
 * builds a BaseLayout as the content view, wires the header buttons and joins the page stacks. It
 * then runs the subclass hooks in a fixed order: setTitleButtonClickListener, onSetContentView,
 * applyGmuConfigForTitleBar, onInitPage, registerInputDisplayAdapter, pageIn. finish and onDestroy
 * both leave the stacks. Subclasses change behaviour by overriding the hooks and isPage, not
 * onCreate itself.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the framework's page activities: reads the GMU config the router passed, shows a
 * BaseLayout (header + content + footer) and keeps itself in the PageManager's page stack.
 */
public class PageBaseActivity extends FragmentActivity implements IHybridPage {

    /** Replaces what the header's back button does. */
    public interface IBackButtonClick {
        void onClick();
    }

    /** Gets the activity results of this page (e.g. for a JS-API that started another screen). */
    public interface IActivityEvent {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Counts pages created by all page activities in the process, so default ids differ, for
     * example FragmentWrapperActivity_3 for the third page made.
     */
    private static int sPageCount = 0;

    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    protected String mPageId;
    /** The page body (content and footer) under the header; getBaseLayout() is the whole page. */
    protected PageLayout mLayout;
    private BaseLayout mBaseLayout;
    private IBackButtonClick mBackButtonClick;
    private IActivityEvent mActivityEvent;
    private SoftInputAdapter mSoftInputAdapter;
    /** Mini app whose page this is (intent extra lma_key), or null. */
    private String mMiniAppKey;
    /** Set by a page before super.onCreate when it closes at once (e.g. restored by the system): nothing is built. */
    protected boolean interruptInit = false;
    /** Whether the page may be restarted after an error; pages that rebuild themselves turn it off. */
    protected boolean restartWhenError = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With interruptInit set, mBaseLayout, mLayout and the page id stay null and the page
        // joins no stack.
        if (interruptInit) {
            return;
        }
        mPageId = getClass().getSimpleName() + "_" + (++sPageCount);
        readGmuConfig(getIntent());
        if (mInputParam != null && mInputParam.optString("pageid").length() > 0) {
            // A non-empty "pageid" input param replaces the default id; optString gives "" when
            // the param is absent, so the default stays.
            mPageId = mInputParam.optString("pageid");
        }
        mBaseLayout = new BaseLayout(this);
        mLayout = mBaseLayout.getPageLayout();
        setContentView(mBaseLayout);
        if (mInputParam != null) {
            // A missing title param gives an empty title.
            getHeader().setTitle(mInputParam.optString("title"));
        }
        getHeader().getBackBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener from setBackButtonClickListener replaces onBackButtonClicked for
                // header clicks only; the system back key in onBackPressed bypasses it.
                if (mBackButtonClick != null) {
                    mBackButtonClick.onClick();
                } else {
                    onBackButtonClicked(v);
                }
            }
        });
        getHeader().getRightBtn1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRight1ButtonClicked(v);
            }
        });
        // A host such as FragmentWrapperActivity returns false, so its fragment, not the activity,
        // is the stack's page.
        if (isPage()) {
            HybridCore.getInstance().getPageManager().addPage(this);
        }
        mMiniAppKey = getIntent().getStringExtra("lma_key");
        if (mMiniAppKey != null) {
            // A mini app's page also joins that app's own stack, whether or not isPage is true.
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).addPage(this);
        }
        setTitleButtonClickListener();
        // mLayout.getContent() is the area under the header; the page's views go in there before
        // the title bar settings are applied.
        onSetContentView(this, mLayout.getContent());
        applyGmuConfigForTitleBar();
        onInitPage();
        registerInputDisplayAdapter();
        pageIn();
    }

    /**
     * A page opened again (singleTask) takes the new intent's GMU config; a mini app's page hands
     * the new open's jump to the app's config, which the page takes when it resumes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent that carries a config changes the page; the page id and title set in
        // onCreate are kept.
        if (intent.hasExtra(GmuManager.KEY_GMU_CONFIG)) {
            readGmuConfig(intent);
            if (mMiniAppKey != null) {
                MiniAppInfo.takeJump(mMiniAppKey, mInputParam, true);
            }
        }
    }

    private void readGmuConfig(Intent intent) {
        String config = intent.getStringExtra(GmuManager.KEY_GMU_CONFIG);
        if (config != null) {
            try {
                mGmuConfig = new GmuConfig(new JSONObject(config));
                // On bad JSON only mGmuConfig is cleared; mInputParam keeps what it held, which is
                // null on the first read.
                mInputParam = mGmuConfig.getInputParams();
            } catch (JSONException e) {
                mGmuConfig = null;
            }
        }
    }

    /** Reads what the title bar buttons need (runs before onSetContentView). */
    protected void setTitleButtonClickListener() {
    }

    /** Applies the GMU config's title bar settings (runs after onSetContentView). */
    public void applyGmuConfigForTitleBar() {
    }

    /** Pages that follow the soft keyboard or the window size set their listeners here (getSoftInputAdapter). */
    public void registerInputDisplayAdapter() {
    }

    /** Watcher of the page's soft keyboard and window size (made when first asked for). */
    public SoftInputAdapter getSoftInputAdapter() {
        if (mSoftInputAdapter == null) {
            // One adapter per page, kept for the page's whole life.
            mSoftInputAdapter = new SoftInputAdapter(this);
        }
        return mSoftInputAdapter;
    }

    /** The page came in (end of onCreate); pages set their enter transition here. */
    public void pageIn() {
    }

    /** The page went out (after finish); pages set their exit transition here. */
    public void pageOut() {
    }

    /** The page is about to close (finish). */
    public void prepareToClose() {
    }

    /** Whether the page is kept (hidden) rather than rebuilt when it is shown again. */
    public boolean isCached() {
        return false;
    }

    /** A message to the page (e.g. "onLoginSuccess"); returns a reply or null. */
    public Object onMessage(String message, Object data) {
        return null;
    }

    /** A callback a hosted page wants told of tab changes; pages with a tab bar keep it. */
    public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
    }

    public PageBaseActivity getActivity() {
        return this;
    }

    /** Whether the page may still change its views and fragments (not closing, state not saved). */
    public boolean isStateEnable() {
        // Committing a fragment transaction after the state is saved throws, so callers check this
        // first.
        return !isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved();
    }

    public void setStausBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /** Dark status bar icons for a dark colour, light ones otherwise. */
    public void setStausBarTextColor(int color) {
        View decor = getWindow().getDecorView();
        // The per-mille weights 299, 587 and 114 give a brightness from 0 to 255. Black text gives
        // 0 and sets the light-status-bar flag (dark icons), and white gives 255 and clears it.
        // Pure red gives 76 and counts as dark; mid grey 0x80 gives 128 and counts as light.
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(luminance < 128 ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void setStatusBarHidden(boolean hidden) {
        if (hidden) {
            // FLAG_FULLSCREEN hides the status bar for this window only.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Immersive: the page is laid out under the status bar too. */
    public void setImmersiveMode(boolean immersive) {
        View decor = getWindow().getDecorView();
        int layout = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        int flags = decor.getSystemUiVisibility();
        // Only the two layout flags change and all other system UI flags are kept;
        // BaseLayout.getStatusBarHeight reads the fullscreen flag back.
        decor.setSystemUiVisibility(immersive ? flags | layout : flags & ~layout);
    }

    /** A page that finishes leaves its stacks at once: the page under it is the top. */
    @Override
    public void finish() {
        // prepareToClose runs while the page is still in its stacks. Leaving the stacks before
        // super.finish makes the page below the top at once.
        prepareToClose();
        leaveStacks();
        super.finish();
        pageOut();
    }

    /** Puts the page's own views into content (the area under the header). */
    protected void onSetContentView(Context context, ViewGroup content) {
    }

    /** Fills the page once its views are set (input params and config are read by then). */
    protected void onInitPage() {
    }

    /** The header's right button was clicked. */
    public void onRight1ButtonClicked(View view) {
    }

    public GmuConfig getGMUConfig() {
        return mGmuConfig;
    }

    /** Whether this activity is itself a page of the stack (a fragment host lets its fragment be one). */
    protected boolean isPage() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Covers a page destroyed without going through finish; a page that did finish reaches
        // this a second time.
        leaveStacks();
        super.onDestroy();
    }

    private void leaveStacks() {
        HybridCore.getInstance().getPageManager().removePage(this);
        if (mMiniAppKey != null) {
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removePage(this);
        }
    }

    @Override
    public String getPageId() {
        return mPageId;
    }

    /** The page's layout (content and footer) inside the BaseLayout. */
    public PageLayout getmLayout() {
        return mLayout;
    }

    /** The input params the page was opened with (GMU config inputParams), or null. */
    public JSONObject getGMUInputParam() {
        return mInputParam;
    }

    public BaseLayout getBaseLayout() {
        return mBaseLayout;
    }

    public Header getHeader() {
        // Throws before onCreate has built mBaseLayout.
        return mBaseLayout.getHeader();
    }

    public void setBackButtonClickListener(IBackButtonClick backButtonClick) {
        mBackButtonClick = backButtonClick;
    }

    public void setIActivityEvent(IActivityEvent activityEvent) {
        mActivityEvent = activityEvent;
    }

    /** Closes the page. */
    @Override
    public void onBackButtonClicked(View view) {
        // Subclasses override this to handle back themselves; FragmentWrapperActivity hands it to
        // its fragment.
        finish();
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the header's button and passes that button as
        // the view.
        onBackButtonClicked(getHeader().getBackBtn());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first lets FragmentActivity deliver the result to its fragments; the
        // IActivityEvent listener then gets it as well.
        super.onActivityResult(requestCode, resultCode, data);
        if (mActivityEvent != null) {
            mActivityEvent.onActivityResult(requestCode, resultCode, data);
        }
    }
}
