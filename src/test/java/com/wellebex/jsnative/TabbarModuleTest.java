/*
 * Checks the tabbar module against MainActivity's tab bar. onTabChange registers a static
 * listener, MainActivity.tabChangeListenner, which tearDown clears so later tests do not report to
 * it. The first test switches tabs from the page and by click, and checks both are reported as
 * currentIndex/lastIndex pairs. The second calls switchTab before any main screen exists and
 * checks the requested index is used when main later opens.
 */
package com.wellebex.jsnative;

import com.alibaba.fastjson.JSON;
import com.wellebex.fzfb.MainActivity;
import com.wellebex.jsnative.WeexCalls.Answers;

import org.apache.weex.WXSDKInstance;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.wellebex.jsnative.WeexCalls.call;
import static org.junit.Assert.assertEquals;

/** Weex module tabbar: onTabChange reports the main screen's tab changes, switchTab switches them. */
@RunWith(RobolectricTestRunner.class)
public class TabbarModuleTest {

    @After
    public void tearDown() {
        MainActivity.tabChangeListenner = null;
    }

    @Test
    public void pageFollowsAndSwitchesTheMainTabs() throws Exception {
        WeexCalls.registerAtStart();
        MainActivity main = WeexCalls.open(WeexCalls.anyScreen(), "gmu://main", MainActivity.class);
        WXSDKInstance page = WeexCalls.openPage();
        Answers changes = new Answers();
        call(page, "tabbar", "onTabChange", changes);

        Answers answer = new Answers();
        // switchTab with index 1 moves the tab bar and answers success true. The change is also
        // reported as 1 from 0, and the click that follows is reported as 0 from 1.
        call(page, "tabbar", "switchTab", JSON.parseObject("{\"index\":1}"), answer);
        assertEquals(1, main.getTabBarGroup().getCheckedIndex());
        assertEquals(true, answer.list.get(0).get("success"));
        main.getTabBarGroup().getChildAt(0).performClick();

        assertEquals(2, changes.list.size());
        assertEquals(1, changes.list.get(0).get("currentIndex"));
        assertEquals(0, changes.list.get(0).get("lastIndex"));
        assertEquals(0, changes.list.get(1).get("currentIndex"));
        assertEquals(1, changes.list.get(1).get("lastIndex"));
    }

    @Test
    public void switchTabBeforeTheMainScreenOpensItOnThatTab() throws Exception {
        WeexCalls.registerAtStart();
        WXSDKInstance page = WeexCalls.openPage();
        Answers answer = new Answers();
        // Without an index, switchTab answers false. With index 1 and no main screen open, it also
        // answers false, yet the main screen opened next starts on tab 1.
        call(page, "tabbar", "switchTab", JSON.parseObject("{}"), answer);
        call(page, "tabbar", "switchTab", JSON.parseObject("{\"index\":1}"), answer);
        assertEquals(false, answer.list.get(0).get("success"));
        assertEquals(false, answer.list.get(1).get("success"));
        MainActivity main = WeexCalls.open(WeexCalls.anyScreen(), "gmu://main", MainActivity.class);
        assertEquals(1, main.getTabBarGroup().getCheckedIndex());
    }
}
