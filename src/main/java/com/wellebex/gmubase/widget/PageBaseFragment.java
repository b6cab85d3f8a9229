package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

    private static int sPageCount = 0;

    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    protected String mPageId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageId = getClass().getSimpleName() + "_" + (++sPageCount);
        Bundle arguments = getArguments();
        String config = arguments == null ? null : arguments.getString(GmuManager.KEY_GMU_CONFIG);
        if (config != null) {
            try {
                mGmuConfig = new GmuConfig(new JSONObject(config));
                mInputParam = mGmuConfig.getInputParams();
            } catch (JSONException e) {
                mGmuConfig = null;
            }
        }
        if (getActivity() instanceof FragmentWrapperActivity) {
            HybridCore.getInstance().getPageManager().addPage(this);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateContentView(inflater, container, savedInstanceState);
    }

    /** The page's content. */
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onDestroy() {
        HybridCore.getInstance().getPageManager().removePage(this);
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
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
