/*
 * Drives miniapp.showActionSheet through the MiniApi helper. One test taps an item in the dialog
 * that opens and reads the chosen index back from the callback. The other checks that a list
 * longer than six items is refused with an error code.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.Button;

import com.wellebex.gmubase.widget.PageBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A mini-app page offers a choice in an action sheet; the item tapped comes back to it. */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetJobTest {

    @Test
    public void theTappedItemIsAnswered() throws Exception {
        MiniApi app = MiniApi.start();
        PageBaseActivity page = MiniApi.openPage();
        // The call carries a real page's id, so the sheet can open over that page.
        String id = app.exec("miniapp.showActionSheet", "{\"itemList\":[\"拍照\",\"从相册选择\"]}", page.getPageId());
        // Nothing is answered while the sheet is still open; the answer only comes once an item is
        // tapped.
        assertNull(app.answer(id));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The button with id 1 is expected to show the second item.
        Button second = sheet.getWindow().getDecorView().findViewById(1);
        assertEquals("从相册选择", second.getText().toString());
        second.performClick();
        // tapIndex 1 is the zero-based position of the second item. await is used because the
        // answer does not come at once.
        assertEquals(1, app.await(id).getJSONObject("data").getInt("tapIndex"));
    }

    @Test
    public void moreThanSixItemsAreRefused() throws Exception {
        // Seven items fail with "10002" even though no page was opened, because the call is
        // refused before any sheet is shown.
        assertEquals("10002", MiniApi.code(MiniApi.start().call("miniapp.showActionSheet",
                "{\"itemList\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]}")));
    }
}
