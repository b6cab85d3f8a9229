package com.wellebex.miniapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.jsapi.MiniApi;
import com.wellebex.miniapp.network.LMAUpdateManager;
import com.wellebex.webgmu.JsPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.StubsServer;

/** The mini app's feedback page (menu "反馈"): text, phone and a picture go to the service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackPageTest {

    /**
     * A plain activity used only as the launcher for openGmu, so the page's intent can be read
     * from its shadow.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        StubsServer.start();
        MiniApi.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * openGmu must return 0; the intent it starts is then built into the real page so its views
     * can be driven.
     */
    private LMAFeedbackActivity open(JSONObject input) {
        Bundle extra = new Bundle();
        extra.putString("lma_key", MiniApi.KEY);
        assertEquals(0, GmuManager.getInstance().openGmu(host, "gmu://miniapp_feedback", input, extra));
        Intent next = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(LMAFeedbackActivity.class, next).setup().get();
    }

    @Test
    public void feedbackWithAPictureIsSentAndThePageCloses() throws Exception {
        // A 40x40 solid red PNG written to a fresh temp folder, so the page has a real, decodable
        // picture to upload.
        File picture = new File(Files.createTempDirectory("pic").toFile(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LMAFeedbackActivity page = open(new JSONObject().put("imgPaths", new JSONArray().put(picture.getPath())));
        // the picture's cell comes before the "+" button
        assertEquals(2, ((LinearLayout) page.findViewById(R.id.feedback_img_line)).getChildCount());
        ((EditText) page.findViewById(R.id.feedback_comment)).setText("页面打不开");
        ((EditText) page.findViewById(R.id.feedback_tel)).setText("13800000000");
        // Commit starts the upload and the feedback request; both answers come back
        // asynchronously.
        page.findViewById(R.id.feedback_commit_btn).performClick();

        // The page finishes only after the service accepts the feedback, so the wait also proves
        // the answer arrived.
        JsPage.until(page::isFinishing, Duration.ofMillis(200));
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("上传图片失败"));
    }

    /** A picture gone since it was picked fails alone: the next call to the service gets its own answer. */
    @Test
    public void aPictureThatCannotBeReadFailsAndTheNextCallGetsItsOwnAnswer() throws Exception {
        final List<Message> answers = new ArrayList<Message>();
        Handler page = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is stored
                // for the assertions to read later.
                answers.add(Message.obtain(msg));
            }
        };
        // The file is never created, so the upload cannot read it.
        File gone = new File(Files.createTempDirectory("pic").toFile(), "feedbackPic0.png");
        LMAUpdateManager.getInstance().uploadMiniImgForMPKey(host, MiniApi.KEY, 273, page, "", gone.getPath());
        JsPage.until(() -> !answers.isEmpty());
        // A failed upload answers with a message whose obj is null.
        assertNull(answers.get(0).obj);

        final JSONObject[] found = new JSONObject[1];
        // Issued right after the failed upload; its callback must get the search result, not an
        // answer left over from the upload.
        LMAUpdateManager.getInstance().searchMiniListForKeyWord(MiniApi.KEY,
                new JSONObject().put("keyword", "演示").put("pageIndex", 1).put("pageSize", 10), r -> found[0] = r);
        JsPage.until(() -> found[0] != null);
        assertEquals("demo", found[0].getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("mpKey"));
    }

    @Test
    public void blankTextSendsNothing() throws Exception {
        LMAFeedbackActivity page = open(new JSONObject());
        ((EditText) page.findViewById(R.id.feedback_comment)).setText("   ");
        page.findViewById(R.id.feedback_commit_btn).performClick();
        // Lets any posted work run for a second, so a late toast or finish would show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No toast at all, neither success nor error: nothing was sent.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }
}
