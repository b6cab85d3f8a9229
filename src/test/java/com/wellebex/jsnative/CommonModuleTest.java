/*
 * Opens a Weex page inside FragmentWrapperActivity and calls the nativeCommon module directly on
 * its WXSDKInstance. registerAtStart must run before the page opens so the module is known to
 * Weex. Each Answers collects the callback or event payloads as maps in arrival order. The first
 * test runs back interception and root-view resizing on one page. The second drives the soft
 * keyboard through the InputMethodManager shadow.
 */
package com.wellebex.jsnative;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.wellebex.common.util.GeneralUtil;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.jsnative.WeexCalls.Answers;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.utils.WXViewUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.wellebex.jsnative.WeexCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weex module nativeCommon: back interception, navigation bar height, root view resize events, keyboard. */
@RunWith(RobolectricTestRunner.class)
public class CommonModuleTest {

    @Test
    public void pageTakesBackAndHearsRootViewResize() throws Exception {
        WeexCalls.registerAtStart();
        FragmentWrapperActivity activity = WeexCalls.open(WeexCalls.anyScreen(), WeexCalls.PAGE,
                FragmentWrapperActivity.class);
        WXSDKInstance page = WeexCalls.page(activity).mInstance;
        // The module must return the same navigation bar height that GeneralUtil computes for the
        // activity.
        assertEquals(GeneralUtil.getNavigationBarHeight(activity), call(page, "nativeCommon", "getNavigationBarHeight"));

        Answers back = new Answers();
        // After setPageBackPressed, the header's back button reports "ok" to this callback and
        // leaves the activity open.
        call(page, "nativeCommon", "setPageBackPressed", back);
        activity.getHeader().getBackBtn().performClick();
        assertEquals("ok", back.list.get(0).get("result"));
        assertFalse(activity.isFinishing());

        Answers resize = new Answers();
        // The event listener is attached before the resize listener is set, so the first resize is
        // not missed.
        page.addEventListener("rootViewResize", resize);
        call(page, "nativeCommon", "setRootViewResizeListener");
        View root = page.getRootView();
        // The root is shrunk to half its width and 600 px high, and then a global layout is
        // dispatched. This must produce exactly one event, with both sizes converted to Weex px
        // for a 750-wide viewport.
        root.layout(0, 0, root.getWidth() / 2, 600);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, resize.list.size());
        assertEquals(WXViewUtils.getWebPxByWidth(root.getWidth(), 750), resize.list.get(0).get("width"));
        assertEquals(WXViewUtils.getWebPxByWidth(600, 750), resize.list.get(0).get("height"));
    }

    @Test
    public void hideKeyboardHidesTheSoftKeyboardOfThePagesWindow() throws Exception {
        WeexCalls.registerAtStart();
        FragmentWrapperActivity activity = WeexCalls.open(WeexCalls.anyScreen(), WeexCalls.PAGE,
                FragmentWrapperActivity.class);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so that hideKeyboard has a visible keyboard to close.
        imm.showSoftInput(activity.getWindow().getDecorView(), 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        call(WeexCalls.page(activity).mInstance, "nativeCommon", "hideKeyboard");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
