/*
 * Calls the dialog module on a Weex page and inspects the resulting dialog through ShadowDialog.
 * The first test taps a link span and then the cancel text, and reads both answers in order. The
 * second calls alert from a thread other than the main one, then idles the main looper to show
 * that the dialog is posted there.
 */
package com.wellebex.jsnative;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.wellebex.jsnative.WeexCalls.Answers;

import org.apache.weex.WXSDKInstance;

import cn.com.jrj.easyrich.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.wellebex.jsnative.WeexCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weex module dialog: confirm shows a StandardDialog and answers each link tap and, once, the button. */
@RunWith(RobolectricTestRunner.class)
public class DialogModuleTest {

    @Test
    public void confirmAnswersLinkTapsAndThenTheButtonOnce() throws Exception {
        WeexCalls.registerAtStart();
        Answers answer = new Answers();
        // The link text also occurs in the message, so that part of tv_context becomes a clickable
        // span. cancelText labels tv_no.
        call(WeexCalls.openPage(), "dialog", "confirm", JSON.parseObject("{\"title\":\"提示\","
                + "\"message\":\"请阅读《风险揭示书》\",\"links\":[{\"text\":\"《风险揭示书》\",\"color\":\"#36C\"}],"
                + "\"cancelText\":\"再想想\"}"), answer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.tv_context);
        TextView cancel = dialog.findViewById(R.id.tv_no);
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("再想想", cancel.getText().toString());

        Spanned text = (Spanned) content.getText();
        // Tapping the link answers "click" with the link's index (0) and leaves the dialog open.
        // The cancel tap then answers "cancel" and dismisses it.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        cancel.performClick();
        // The dismissal is posted to the main looper, so it must be idled before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(2, answer.list.size());
        assertEquals("click", answer.list.get(0).get("result"));
        assertEquals(0, answer.list.get(0).get("data"));
        assertEquals("cancel", answer.list.get(1).get("result"));
    }

    @Test
    public void alertCalledFromTheJsThreadShowsOnTheMainThread() throws Exception {
        WeexCalls.registerAtStart();
        Answers answer = new Answers();
        WXSDKInstance page = WeexCalls.openPage();
        // This thread stands in for the JS thread, and the checked exception is rethrown because a
        // Runnable cannot throw it. join() ensures the call has returned before the main looper is
        // idled to run the posted show.
        Thread js = new Thread(() -> {
            try {
                call(page, "dialog", "alert", JSON.parseObject("{\"title\":\"提示\",\"message\":\"已提交\"}"), answer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        js.start();
        js.join();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
    }
}
