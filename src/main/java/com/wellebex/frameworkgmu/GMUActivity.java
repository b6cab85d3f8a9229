/*
 * onCreate reads the main menus once, adds a button per menu to the tab bar, registers itself as
 * the listener, then checks the opening tab. Checking a tab, from the bar or through switchTab,
 * reaches afterTabChanged. That calls showTab, which hides every other page, shows or lazily
 * creates the chosen one in the content area, and sets the header title. mTabPages caches pages by
 * tab index, and mCurrentTab records the shown one, to which onMessage routes.
 */
package com.wellebex.frameworkgmu;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab host built from its GMU config's main menus ({title, icon, page}): a TabBarGroup in the
 * footer, one fragment page per tab (the page's own GMU config, e.g. gmu://lightweb?startPage=..),
 * created when its tab is first checked. It opens on the tab stored under AppConfig
 * "switchTabIndex" (set by the tabbar module before this screen existed), else on the first.
 */
public class GMUActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback {

    /**
     * Fragment tag prefix; the tag "gmu_tab_2" finds tab 2's page again after the activity is
     * recreated.
     */
    private static final String TAB_TAG = "gmu_tab_";

    private TabBarGroup mTabBarGroup;
    /**
     * One slot per menu, null until that tab is first shown or while its page cannot be created.
     */
    private Fragment[] mTabPages;
    /**
     * Starts at -1 so that any valid index passes showTab's same-tab check the first time.
     */
    private int mCurrentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a config from the launch, an empty GmuConfig is used, and getMainMenus must
        // still return an array, possibly empty.
        if (mGmuConfig == null) {
            mGmuConfig = new GmuConfig(null);
        }
        // Tabs are top-level pages, so the back button is hidden.
        getHeader().getBackBtn().setVisibility(View.GONE);
        JSONArray menus = mGmuConfig.getMainMenus();
        mTabPages = new Fragment[menus.length()];
        mTabBarGroup = new TabBarGroup(this);
        mTabBarGroup.setId(R.id.hlgb_tab_bar);
        mTabBarGroup.setBackgroundColor(ContextCompat.getColor(this, R.color.hlgb_tab_bar_bg));
        int normal = styleColor("tabBarTextColor", R.color.hlgb_tab_text);
        int checked = styleColor("tabBarTextHighlightColor", R.color.hlgb_tab_text_checked);
        for (int i = 0; i < menus.length(); i++) {
            JSONObject menu = menus.optJSONObject(i);
            TabBarButton button = new TabBarButton(this);
            // The group reports checks by these generated ids, as the parameters of
            // beforeTabChange show.
            button.setId(View.generateViewId());
            button.getButtonText().setText(menu.optString("title"));
            button.setTextColors(normal, checked);
            // The icon is a drawable name taken from the menu; an unknown name gives 0 and the
            // button keeps its default image.
            int icon = getResources().getIdentifier(menu.optString("icon"), "drawable", getPackageName());
            if (icon != 0) {
                button.getButtonImage().setImageResource(icon);
            }
            // Width 0 with weight 1 shares the bar equally, so four tabs take a quarter each.
            mTabBarGroup.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        mLayout.getFooter().addView(mTabBarGroup);
        // Registered before switchTab so that the opening check reaches afterTabChanged and shows
        // a page.
        mTabBarGroup.setOnCheckedChangeListener(this);
        int first = 0;
        String stored = AppConfig.getConfig("switchTabIndex");
        if (!TextUtils.isEmpty(stored)) {
            // Cleared at once so the stored index is applied only once.
            AppConfig.setConfig("switchTabIndex", null);
            try {
                // Non-numeric text leaves the first tab selected.
                first = Integer.parseInt(stored);
            } catch (NumberFormatException ignored) {
            }
        }
        // An index past the last tab falls back to 0; for example, a stored "5" with three menus
        // opens tab 0.
        switchTab(first < menus.length() ? first : 0);
    }

    public TabBarGroup getTabBarGroup() {
        return mTabBarGroup;
    }

    public void switchTab(int index) {
        // Only checks the button; the page changes through afterTabChanged. Call it only after
        // onCreate, when mTabBarGroup exists.
        mTabBarGroup.setChecked(index);
    }

    /** Lets a subclass refuse a tab change (tab button ids). */
    @Override
    public boolean beforeTabChange(int lastCheckedId, int checkedId) {
        // Returning false here keeps the current tab.
        return true;
    }

    @Override
    public void afterTabChanged(FragmentGroup group) {
        // The checked index is the tab's position, which matches the menu and page index.
        showTab(group.getCheckedIndex());
    }

    private void showTab(int index) {
        // Ignores a negative index, the tab already shown, and indexes past the last page.
        if (index < 0 || index == mCurrentTab || index >= mTabPages.length) {
            return;
        }
        JSONObject menu = mGmuConfig.getMainMenus().optJSONObject(index);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hides pages by tag rather than from mTabPages, so pages restored after recreation are
        // hidden too.
        for (int i = 0; i < mTabPages.length; i++) {
            Fragment other = getSupportFragmentManager().findFragmentByTag(TAB_TAG + i);
            if (i != index && other != null) {
                transaction.hide(other);
            }
        }
        if (mTabPages[index] == null) {
            // a page the fragment manager brought back after the activity was recreated
            mTabPages[index] = getSupportFragmentManager().findFragmentByTag(TAB_TAG + index);
        }
        // Neither cached nor restored, so the page is built from the menu's page URL.
        if (mTabPages[index] == null) {
            mTabPages[index] = createTabPage(menu.optString("page"));
            // If creation failed, nothing is added, mCurrentTab still moves, and the slot stays
            // null so it is tried again when the tab is next chosen.
            if (mTabPages[index] != null) {
                transaction.add(mLayout.getContent().getId(), mTabPages[index], TAB_TAG + index);
            }
        } else {
            transaction.show(mTabPages[index]);
        }
        // Commits now so the fragment manager's state matches mTabPages before mCurrentTab
        // changes; allowing state loss lets a switch run after onSaveInstanceState.
        transaction.commitNowAllowingStateLoss();
        mCurrentTab = index;
        getHeader().setTitle(menu.optString("title"));
    }

    /** A message for the page (e.g. "onLoginSuccess"): handed to the tab page shown now. */
    public Object onMessage(String message, Object data) {
        // Before any tab is shown, or when the page is not a PageBaseFragment, the answer is null.
        Fragment page = mCurrentTab < 0 ? null : mTabPages[mCurrentTab];
        return page instanceof PageBaseFragment ? ((PageBaseFragment) page).onMessage(message, data) : null;
    }

    private Fragment createTabPage(String page) {
        // Parses the page URL into its GMU config; null means no page can be made from it.
        GmuConfig config = GmuManager.getInstance().parseGmuConfig(null, page, null);
        if (config == null) {
            return null;
        }
        try {
            // config.getPage() is a class name, instantiated through its public no-arg
            // constructor. Any failure, such as an unknown class or one that is not a Fragment,
            // gives null.
            Fragment fragment = (Fragment) Class.forName(config.getPage()).newInstance();
            Bundle arguments = new Bundle();
            // Passed as arguments, which the fragment manager keeps across recreation.
            arguments.putString(GmuManager.KEY_GMU_CONFIG, config.toJSONString());
            arguments.putString(GmuManager.KEY_GMU_URL, page);
            fragment.setArguments(arguments);
            return fragment;
        } catch (Exception e) {
            return null;
        }
    }

    private int styleColor(String key, int defaultRes) {
        int color = mGmuConfig.getStyleColor(key);
        // A 0 from the config means no style is set, so the resource color is used instead.
        return color != 0 ? color : ContextCompat.getColor(this, defaultRes);
    }
}
