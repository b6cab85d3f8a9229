/*
 * Drives miniapp.addPhoneContact through the MiniApi helper. The call opens a dialog, and clicking
 * the dialog's view with id 1000 starts the contacts app with an insert intent. The test checks
 * the name and phone number on that intent. It also checks that success is only answered once the
 * contacts app returns RESULT_OK, and that a call without firstName is refused.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.wellebex.gmubase.widget.PageBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** A mini-app page adds a phone contact through the system's contacts app. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobTest {

    @Test
    public void aNewContactGoesToTheContactsAppAndSuccessComesOnItsReturn() throws Exception {
        MiniApi app = MiniApi.start();
        PageBaseActivity page = MiniApi.openPage();
        String id = app.exec("miniapp.addPhoneContact",
                "{\"firstName\":\"三\",\"lastName\":\"张\",\"mobilePhoneNumber\":\"13800000000\"}", page.getPageId());
        // The view with id 1000 in the latest dialog is the one whose click starts the insert.
        View create = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(1000);
        create.performClick();

        ShadowActivity.IntentForResult insert = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT, insert.intent.getAction());
        // The name is firstName, then two spaces, then lastName, which here gives "三  张".
        assertEquals("三  张", insert.intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        ArrayList<ContentValues> rows = insert.intent.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        boolean phone = false;
        // The number may sit in any of the data rows, so every row is searched for it.
        for (ContentValues row : rows) {
            phone |= "13800000000".equals(row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        assertEquals(true, phone);
        // Starting the contacts app is not yet success, so no answer may exist at this point.
        assertNull(app.answer(id));

        // RESULT_OK is fed back for the same intent, and only after that does the answer carry
        // code "0".
        shadowOf(page).receiveResult(insert.intent, Activity.RESULT_OK, null);
        assertEquals("0", MiniApi.code(app.answer(id)));
    }

    @Test
    public void aContactNeedsAFirstName() throws Exception {
        // Only lastName is given, so the missing firstName makes the call fail with "10001".
        assertEquals("10001", MiniApi.code(MiniApi.start().call("miniapp.addPhoneContact", "{\"lastName\":\"张\"}")));
    }
}
