package com.wellebex.gmubase.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;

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

    private static int sPageCount = 0;

    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    protected String mPageId;
    protected BaseLayout mLayout;
    private IBackButtonClick mBackButtonClick;
    private IActivityEvent mActivityEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageId = getClass().getSimpleName() + "_" + (++sPageCount);
        String config = getIntent().getStringExtra(GmuManager.KEY_GMU_CONFIG);
        if (config != null) {
            try {
                mGmuConfig = new GmuConfig(new JSONObject(config));
                mInputParam = mGmuConfig.getInputParams();
            } catch (JSONException e) {
                mGmuConfig = null;
            }
        }
        mLayout = new BaseLayout(this);
        setContentView(mLayout);
        if (mInputParam != null) {
            getHeader().setTitle(mInputParam.optString("title"));
        }
        getHeader().getBackBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackButtonClick != null) {
                    mBackButtonClick.onClick();
                } else {
                    onBackButtonClicked(v);
                }
            }
        });
        if (isPage()) {
            HybridCore.getInstance().getPageManager().addPage(this);
        }
    }

    /** Whether this activity is itself a page of the stack (a fragment host lets its fragment be one). */
    protected boolean isPage() {
        return true;
    }

    @Override
    protected void onDestroy() {
        HybridCore.getInstance().getPageManager().removePage(this);
        super.onDestroy();
    }

    @Override
    public String getPageId() {
        return mPageId;
    }

    public BaseLayout getBaseLayout() {
        return mLayout;
    }

    public Header getHeader() {
        return mLayout.getHeader();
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
        finish();
    }

    @Override
    public void onBackPressed() {
        onBackButtonClicked(getHeader().getBackBtn());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mActivityEvent != null) {
            mActivityEvent.onActivityResult(requestCode, resultCode, data);
        }
    }
}
