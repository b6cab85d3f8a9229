/*
 * Checks the full-screen scanner that scanning.scan starts when isFullScreen is set. The test
 * grants the camera, opens the page and runs the scan, then builds FullScreenScanActivity from the
 * intent the page started and fires surface creation on its preview. A frame with two QR codes
 * makes the scanner mark both and wait for a choice. Clicking the upper marker answers the page
 * with that code's text and finishes the scanner.
 */
package com.wellebex.scanninggmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellebex.scanninggmu.fullscreenmode.view.FullScreenScanActivity;
import com.wellebex.scanninggmu.fullscreenmode.view.ScanSurfaceView;
import com.wellebex.webgmu.JsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The full-screen scanner (scanning.scan with isFullScreen): a frame with two codes lets the user pick one. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenScanTest {

    @Test
    public void twoCodesInAFrameAreMarkedAndThePickedOneAnswersThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the scan starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        JsPage page = JsPage.open("file:///android_asset/www/news.html");
        // The key mutliCodeTips is used as spelled; its text is the hint shown when a frame holds
        // several codes.
        String id = page.exec("scanning.scan", "{\"isFullScreen\":true,\"mutliCodeTips\":\"选一个码\"}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenScanActivity.class.getName(), intent.getComponent().getClassName());
        FullScreenScanActivity scanner = Robolectric.buildActivity(FullScreenScanActivity.class, intent).setup().get();
        // Runs start-up work posted during setup before the surface is created.
        shadowOf(Looper.getMainLooper()).idle();
        final ScanSurfaceView scan = (ScanSurfaceView) scanner.findViewById(R.id.scan_surface_view);
        CameraFrames.surfaceCreated((SurfaceView) scan.findViewById(R.id.scan_preview));

        // the left code of the landscape frame is the upper one on the portrait screen
        shadowOf(CameraFrames.camera()).invokePreviewCallback(CameraFrames.frame(CameraFrames.camera(), "CODE-UP", "CODE-DOWN"));
        // Polls, because decoding the frame need not finish on the main thread before the callback
        // returns.
        JsPage.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scan.isResultPointViewShow();
            }
        });
        assertEquals(View.GONE, scanner.findViewById(R.id.action_menu_view).getVisibility());
        ViewGroup points = (ViewGroup) scan.findViewById(R.id.scan_result_points);
        // Two markers at children 1 and 2, plus one other child at index 0.
        assertEquals(3, points.getChildCount());
        assertEquals("选一个码", ((TextView) scan.findViewById(R.id.scan_result_hint)).getText().toString());
        // The marker with the smaller top is the upper one on screen, which stands for the left
        // code of the frame.
        View up = points.getChildAt(1).getTop() < points.getChildAt(2).getTop() ? points.getChildAt(1) : points.getChildAt(2);
        up.performClick();
        // Lets the answer and the finish, which are posted with a delay after the click, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals("CODE-UP", page.answer(id).getJSONObject("data").getString("result"));
        assertTrue(scanner.isFinishing());
    }
}
