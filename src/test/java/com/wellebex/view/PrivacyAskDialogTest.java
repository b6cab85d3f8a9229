/*
 * Shows the first-run privacy dialog over a real activity, then checks its text and buttons. It
 * clicks the first of the two agreement links in the content text, which must start the agreement
 * web page with its title. It then clicks the right button, which must close the dialog and report
 * agree and nothing else.
 */
package com.wellebex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** First-run consent: the two buttons answer once each and the two titles open their agreements. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAskDialogTest {

    @Test
    public void buttonsAnswerAndTitlesOpenTheAgreements() {
        // setup() takes the activity through create, start and resume, so the dialog has a live
        // window to show in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each callback appends its word in order, so the final "agree;" proves the right button
        // fired once and the left one never.
        final StringBuilder answers = new StringBuilder();
        PrivacyAskDialog dialog = new PrivacyAskDialog.Builder(activity)
                .setBtnClickListener(new PrivacyAskDialog.Builder.OnBtnClickListener() {
                    @Override
                    public void onBtnLeftClick() {
                        answers.append("disagree;");
                    }

                    @Override
                    public void onBtnRightClick() {
                        answers.append("agree;");
                    }
                }).create();
        dialog.show();

        TextView content = dialog.findViewById(R.id.tv_content);
        // Clickable spans are gathered across the whole text, and exactly two are expected, one
        // for each agreement title.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        // The link starts its activity through the dialog's activity, so the shadow of that
        // activity records the intent.
        Intent agreement = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyWebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("隐私协议", agreement.getStringExtra("title"));

        dialog.findViewById(R.id.tv_right).performClick();
        // The right button must also dismiss the dialog, not only report the answer.
        assertFalse(dialog.isShowing());
        assertEquals("agree;", answers.toString());
    }
}
