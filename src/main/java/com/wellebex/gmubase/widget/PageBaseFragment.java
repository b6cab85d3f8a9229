/*
 * Gives each fragment page an id, reads its GMU config and input params from the arguments in
 * onCreate, and registers the page with the page manager and with the mini-app page manager named
 * by lma_key; onDestroy unregisters it from both. Visibility comes from two signals, resume/pause
 * and hidden changes, so a page counts as visible only while it is resumed and not hidden. Each
 * showing reapplies the title from the input params before onVisible runs. Subclasses supply
 * onCreateContentView and onInitPage. Calls that need the host (status bar, header, soft input)
 * reach the activity only when it is a PageBaseActivity and do nothing otherwise.
 */
package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the framework's fragment pages (web, JSNative, ...), shown by FragmentWrapperActivity
 * (where the fragment is the page of the stack) or as a tab of GMUActivity. Its arguments carry
 * the GMU config the router passed.
 */
public class PageBaseFragment extends Fragment implements IHybridPage {

    /**
     * Counts pages made in the process and is shared by all subclasses; it only grows, so default
     * ids differ, e.g. the third page made, of a class named X, gets X_3.
     */
    private static int sPageCount = 0;

    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    protected String mPageId;
    /** Mini app whose page this is (argument lma_key), or null. */
    private String mMiniAppKey;
    private View mContentView;
    private ViewGroup mContainer;
    private boolean mPageVisible = false;
    private boolean mFirstRun = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default id from class name and counter, replaced below by input param pageid when that
        // is non-empty.
        mPageId = getClass().getSimpleName() + "_" + (++sPageCount);
        Bundle arguments = getArguments();
        // Missing arguments or a missing key leave mGmuConfig and mInputParam null; every later
        // read of mInputParam here checks for null first.
        String config = arguments == null ? null : arguments.getString(GmuManager.KEY_GMU_CONFIG);
        if (config != null) {
            try {
                mGmuConfig = new GmuConfig(new JSONObject(config));
                mInputParam = mGmuConfig.getInputParams();
            } catch (JSONException e) {
                // On malformed JSON the config is dropped and mInputParam stays unset, since
                // getInputParams was never reached.
                mGmuConfig = null;
            }
        }
        if (mInputParam != null && mInputParam.optString("pageid").length() > 0) {
            mPageId = mInputParam.optString("pageid");
        }
        // Only a page hosted by FragmentWrapperActivity is added to the page manager, so a
        // GMUActivity tab is not added there.
        if (getActivity() instanceof FragmentWrapperActivity) {
            HybridCore.getInstance().getPageManager().addPage(this);
        }
        // The mini-app key is read whether or not the config parsed; onDestroy uses the same key
        // to remove the page.
        mMiniAppKey = arguments == null ? null : arguments.getString("lma_key");
        if (mMiniAppKey != null) {
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).addPage(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so getContainer can find the slot where the host placed it; it stays null when a
        // subclass doesn't override onCreateContentView.
        mContentView = onCreateContentView(inflater, container, savedInstanceState);
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreate has already parsed the params at this point, so onInitPage overrides can read
        // mInputParam.
        onInitPage();
    }

    /** Fills the page once its views are made (input params and config are read by then). */
    protected void onInitPage() {
    }

    /**
     * The page's container, made in the place the page's content view (onCreateContentView) was put
     * in, with the content in it; pages swap what it shows (loading, page, error) and lay views over
     * it (a toast), whatever layout holds it (e.g. a row). Null before the content is placed.
     */
    public ViewGroup getContainer() {
        // Wraps lazily on the first call, and only once the content view has a ViewGroup parent;
        // later calls return the same container.
        if (mContainer == null && mContentView != null && mContentView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) mContentView.getParent();
            // Index and layout params are taken before removal so the RelativeLayout takes the
            // content view's exact slot and sizing, e.g. index 1 of a three-child row stays index
            // 1.
            int index = parent.indexOfChild(mContentView);
            ViewGroup.LayoutParams params = mContentView.getLayoutParams();
            parent.removeViewAt(index);
            mContainer = new RelativeLayout(mContentView.getContext());
            // The content fills the wrapper and the wrapper takes over the old params, so views
            // added to the container lie over the content.
            mContainer.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parent.addView(mContainer, index, params);
        }
        return mContainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resumed but hidden tab is not reported as shown; onHiddenChanged dispatches once it is
        // unhidden.
        if (!isHidden()) {
            dispatchVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports only a visible page, so a page already hidden doesn't get a second onInVisible.
        if (mPageVisible) {
            onInVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Unhiding while paused waits for onResume to dispatch; hiding reports only a page that is
        // currently visible.
        if (!hidden && isResumed()) {
            dispatchVisible();
        } else if (hidden && mPageVisible) {
            onInVisible();
        }
    }

    private void dispatchVisible() {
        // The title is applied first so onVisible overrides see the header already updated;
        // mFirstRun is cleared after onVisible, so isFirstRun is still true inside the first
        // onVisible.
        applyGmuConfigForTitleBar();
        onVisible();
        mFirstRun = false;
    }

    /** The page is shown (resumed and not hidden). */
    public void onVisible() {
        // Overrides must call super, or isPageVisible and the checks in onPause and
        // onHiddenChanged read a stale flag.
        mPageVisible = true;
    }

    /** The page is no longer shown. */
    public void onInVisible() {
        mPageVisible = false;
    }

    /** Between onVisible and onInVisible. */
    public boolean isPageVisible() {
        return mPageVisible;
    }

    /** True until the page was shown for the first time. */
    public boolean isFirstRun() {
        return mFirstRun;
    }

    /** Whether the page is made ahead of being shown; the framework makes pages when they are opened. */
    public boolean isPreLoad() {
        return false;
    }

    /** Applies the page's title (input param title) to the host's header when the page is shown. */
    public void applyGmuConfigForTitleBar() {
        // Nothing changes without a PageBaseActivity host, params or a title key; an empty title
        // string is still set.
        if (getHeader() != null && mInputParam != null && mInputParam.has("title")) {
            getHeader().setTitle(mInputParam.optString("title"));
        }
    }

    /** The page is about to close (its back button closes it). */
    public void prepareToClose() {
    }

    /** Starts watching the soft keyboard and window size of the host (see getSoftInputAdapter). */
    public void registerInputDisplayAdapter() {
    }

    /** The host page's soft-input watcher, or null when the host is no page activity. */
    public SoftInputAdapter getSoftInputAdapter() {
        return host() == null ? null : host().getSoftInputAdapter();
    }

    /** Whether the page shows a status bar of its own when it can't tell from its host. */
    public boolean getDefaultHasStatusBar() {
        return false;
    }

    /** Whether the page shows a header of its own when it can't tell from its host. */
    public boolean getDefaultHasHeader() {
        return false;
    }

    /** The page shown when the page's content fails to load. */
    public View getDefaultErrorWebPage() {
        // Builds a new view on each call from the fragment's current activity.
        TextView error = new TextView(getActivity());
        error.setGravity(Gravity.CENTER);
        error.setText(com.wellebex.gmubase.R.string.hlgb_page_error);
        return error;
    }

    /** Keeps value under key in the page's GMU input params (e.g. "title"), which the page applies again when shown. */
    public void save2GmuConfig(String key, Object value) {
        // Creates the params when the page had none, so a saved title is applied at the next
        // showing.
        if (mInputParam == null) {
            mInputParam = new JSONObject();
        }
        try {
            // JSONObject.put throws for a null key or a non-finite number; the value is then
            // dropped without notice.
            mInputParam.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public void setStausBarColor(int color) {
        if (host() != null) {
            host().setStausBarColor(color);
        }
    }

    public void setStausBarTextColor(int color) {
        if (host() != null) {
            host().setStausBarTextColor(color);
        }
    }

    public void setStatusBarHidden(boolean hidden) {
        if (host() != null) {
            host().setStatusBarHidden(hidden);
        }
    }

    public void setImmersiveMode(boolean immersive) {
        if (host() != null) {
            host().setImmersiveMode(immersive);
        }
    }

    private PageBaseActivity host() {
        // Returns null for any other activity and after detach, when getActivity is null, so the
        // status-bar setters above do nothing then.
        return getActivity() instanceof PageBaseActivity ? (PageBaseActivity) getActivity() : null;
    }

    /** The page's content. */
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, from the same managers that onCreate registered
        // with.
        HybridCore.getInstance().getPageManager().removePage(this);
        if (mMiniAppKey != null) {
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removePage(this);
        }
        super.onDestroy();
    }

    @Override
    public String getPageId() {
        return mPageId;
    }

    /** The header of the activity showing this page. */
    public Header getHeader() {
        return getActivity() instanceof PageBaseActivity ? ((PageBaseActivity) getActivity()).getHeader() : null;
    }

    /** A message from the page's content (e.g. "onPageFinished" from its web view); returns a reply or null. */
    public Object onMessage(String message, Object data) {
        return null;
    }

    /** Closes the page. */
    @Override
    public void onBackButtonClicked(View view) {
        // prepareToClose runs before the activity finishes, so subclasses react while still
        // attached; it runs even when there is no activity to finish.
        prepareToClose();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
