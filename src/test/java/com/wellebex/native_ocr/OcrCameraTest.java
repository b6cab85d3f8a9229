/*
 * Tests the OCR plugin and its camera screen. The first test calls native_ocr.certificate_front
 * from a page, finds the permission request intent, grants the permissions and delivers the result
 * to the PermissionsHelper fragment. Because the engine's licence check refuses, no camera screen
 * starts and the call gets no answer. The other tests build WCameraActivity directly with an
 * EngineConfig extra and fire the fake surface's callbacks by hand, so the camera preview starts.
 * One checks the ID-card tip and the preview size; the other takes a photo that cannot be read and
 * checks that the wait dialog closes while the screen stays open.
 */
package com.wellebex.native_ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.evrozo.android.activity.WCameraActivity;
import com.evrozo.android.cameraview.CameraView;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.idcard.TRECAPIImpl;
import com.idcard.TengineID;
import com.wellebex.webgmu.JsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The ID/bank-card OCR of a page (native_ocr.*): the engine's licence refuses to start it, so the
 * camera screen is not opened and the page gets no answer; the camera screen itself, opened as the
 * plugin opens it behind that check.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrCameraTest {

    @Test
    public void theEngineLicenceRefusalStopsTheIdCardCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JsPage page = JsPage.open("file:///android_asset/www/news.html");
        // exec returns the call's id, which is later used to look up its answer.
        String id = page.exec("native_ocr.certificate_front", "{}");

        // the plugin asks for the camera and storage, and the user grants them
        Activity activity = page.page.get();
        // The permission request shows up as an activity started on the application, carrying the
        // asked names as an extra.
        Intent ask = shadowOf(app).getNextStartedActivity();
        String[] asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(asked);
        // Delivered straight to the helper fragment; a new int array is all zeros, which is
        // PERMISSION_GRANTED for every name asked.
        activity.getFragmentManager().findFragmentByTag("PermissionsHelper")
                .onRequestPermissionsResult(0x5e1, asked, new int[asked.length]);

        // the engine's licence refuses to start: no camera screen, no answer
        assertNull(shadowOf(app).getNextStartedActivity());
        // The page has no answer for the call, not even an error.
        assertNull(page.answer(id));
    }

    @Test
    public void theCameraScreenPreviewsWithTheIdCardFrontTip() {
        Application app = RuntimeEnvironment.getApplication();
        EngineConfig config = new EngineConfig(new TRECAPIImpl(), TengineID.TIDCARD2);
        config.setTipBitmapType(EngineConfig.TipBitmapType.IDCARD_PORTRAIT);
        // The config travels under its class's simple name as the extra key.
        Intent intent = new Intent(app, WCameraActivity.class).putExtra(EngineConfig.class.getSimpleName(), config);
        WCameraActivity camera = Robolectric.buildActivity(WCameraActivity.class, intent).setup().get();
        CameraView view = (CameraView) camera.findViewById(R.id.camera_view);
        SurfaceView preview = view.getSurfaceView();
        // The fake holder never creates a surface itself, so each registered callback gets
        // surfaceCreated by hand; iterating over an array copy keeps this loop independent of the
        // holder's list.
        for (Object callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks().toArray()) {
            ((android.view.SurfaceHolder.Callback) callback).surfaceCreated(preview.getHolder());
        }

        assertNotNull(view.getFinderView().getTipBitmapToRect());
        // In this mode the take button is hidden.
        assertEquals(View.GONE, camera.findViewById(R.id.btn_take).getVisibility());
        // the preview runs: its size is shown with the finder
        assertNotNull(view.getFinderView().getScanPhotoSize());
        assertTrue(!camera.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTakenPhotoThatCannotBeReadClosesTheWaitDialog() {
        Application app = RuntimeEnvironment.getApplication();
        EngineConfig config = new EngineConfig(new TRECAPIImpl(), TengineID.TIDCARD2);
        // Enabling mode change shows btn_mode_change; clicking it first is what makes btn_take
        // usable.
        config.setShowModeChange(true);
        Intent intent = new Intent(app, WCameraActivity.class).putExtra(EngineConfig.class.getSimpleName(), config);
        WCameraActivity camera = Robolectric.buildActivity(WCameraActivity.class, intent).setup().get();
        SurfaceView preview = ((CameraView) camera.findViewById(R.id.camera_view)).getSurfaceView();
        for (Object callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks().toArray()) {
            ((android.view.SurfaceHolder.Callback) callback).surfaceCreated(preview.getHolder());
        }
        camera.findViewById(R.id.btn_mode_change).performClick();
        camera.findViewById(R.id.btn_take).performClick();
        // Taking a photo shows the wait dialog before the photo is processed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the photo cannot be read: the wait dialog goes and the camera screen stays open
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(camera.isFinishing());
    }
}
