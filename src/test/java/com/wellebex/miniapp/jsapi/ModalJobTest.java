/*
 * Drives miniapp.showModal through MiniApi in two ways. The first test opens the modal from a
 * page, checks that the dialog shows the given texts, clicks confirm and reads the answer. The
 * second test gives a cancel text that is too long and expects a refusal code with no dialog.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.wellebex.miniapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A mini-app page shows a modal; the user's choice comes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class ModalJobTest {

    @Test
    public void confirmIsAnswered() throws Exception {
        MiniApi app = MiniApi.start();
        MiniApi.openPage();
        String id = app.exec("miniapp.showModal", "{\"title\":\"提示\",\"content\":\"删除吗?\",\"confirmText\":\"删除\"}", "page1");
        // No answer exists yet: the call stays pending until a button of the dialog is clicked.
        assertNull(app.answer(id));
        Dialog modal = ShadowDialog.getLatestDialog();
        assertTrue(modal.isShowing());
        TextView confirm = modal.findViewById(R.id.confirm);
        assertEquals("删除", confirm.getText().toString());
        assertEquals("删除吗?", ((TextView) modal.findViewById(R.id.content)).getText().toString());
        confirm.performClick();
        // The click answers the pending call with confirm true and cancel false, and it also
        // closes the dialog.
        JSONObject data = app.await(id).getJSONObject("data");
        assertTrue(data.getBoolean("confirm"));
        assertFalse(data.getBoolean("cancel"));
        assertFalse(modal.isShowing());
    }

    @Test
    public void aButtonTextLongerThanFourCharactersIsRefused() throws Exception {
        MiniApi app = MiniApi.start();
        MiniApi.openPage();
        // The cancel text has six characters, more than the four allowed, so the call is refused
        // with 10002.
        assertEquals("10002", MiniApi.code(app.call("miniapp.showModal", "{\"content\":\"x\",\"cancelText\":\"请您稍后再说\"}")));
    }
}
