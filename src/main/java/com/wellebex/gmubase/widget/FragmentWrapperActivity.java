/*
 * Hosts one PageBaseFragment in the content area that the base class builds. The fragment class is
 * named by the GMU config's page and made by reflection, so it needs a public no-argument
 * constructor. Back presses are handed to it.
 */
package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Page activity that shows the fragment page a GMU config names; the fragment is the page of the
 * stack and gets the intent extras as its arguments.
 */
public class FragmentWrapperActivity extends PageBaseActivity {

    private PageBaseFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the fragment manager has already re-added the fragment, so it is looked
        // up here instead of being made a second time.
        if (savedInstanceState != null) {
            Fragment restored = getSupportFragmentManager().findFragmentById(mLayout.getContent().getId());
            mFragment = restored instanceof PageBaseFragment ? (PageBaseFragment) restored : null;
        }
        if (mFragment == null && mGmuConfig != null) {
            try {
                mFragment = (PageBaseFragment) Class.forName(mGmuConfig.getPage()).newInstance();
            } catch (Exception e) {
                // Any failure, such as a missing class or one that is no PageBaseFragment, closes
                // the activity.
                finish();
                return;
            }
            mFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(mLayout.getContent().getId(), mFragment).commitNow();
        }
    }

    @Override
    protected boolean isPage() {
        // Returning false keeps the activity itself out of PageManager's stack.
        return false;
    }

    /** The fragment decides (a web page goes back in its history first). */
    @Override
    public void onBackButtonClicked(View view) {
        if (mFragment != null) {
            mFragment.onBackButtonClicked(view);
        } else {
            super.onBackButtonClicked(view);
        }
    }
}
