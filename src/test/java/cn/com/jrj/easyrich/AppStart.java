/*
 * Robolectric test that starts the app the way the launcher does and reports the screen it ends
 * on. It starts the stub backend, resolves the launcher activity from the manifest, drives that
 * activity through setup, and lets the main looper run posted work. It then prints the Application
 * and activity class names, the visible texts, any showing dialog and the latest toast, and writes
 * a PNG of the screen. The only assertion is on the Application class; everything else is printed
 * for inspection.
 */
package cn.com.jrj.easyrich;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.StubsServer;

/**
 * The app's start as Android does it: the manifest's Application, then its launcher activity with the launcher
 * intent. Prints what is then on screen and writes a PNG of it to target/screen-start.png.
 * The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The stub server starts before the activity so that network calls made during startup get
        // answers.
        StubsServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Launcher activities are resolved from the manifest; get(0) throws if none is declared.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // The intent is pointed at the first launcher activity, the same one the launcher would
        // open.
        launch.setClassName(app, launchers.get(0).activityInfo.name);
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // as after a real launch.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs main-looper work due within the next 5 seconds, such as delayed splash steps,
        // before the screen is read.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);

        // May be null, or a dialog that has since been dismissed, so it is checked before use.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        visibleTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("application: " + app.getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("texts:       " + texts);
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            visibleTexts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("dialog:      " + dialog.getClass().getName() + " " + dialogTexts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast:       " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File("target/screen-start.png");
        writePng(activity, dialog, png);
        System.out.println("screen:      " + png.getAbsolutePath());

        // Only the Application class is asserted; the activity and screen contents are just
        // printed.
        assertEquals("com.wellebex.base.BaseApplication", app.getClass().getName());
    }

    private static void visibleTexts(View view, List<String> into) {
        // An invisible or gone view ends the walk, so texts under hidden parents are left out as
        // well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped, so only readable text is collected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private static void writePng(Activity activity, Dialog dialog, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A minimum of 320 by 480 lets the bitmap be created even when the decor view reports a
        // zero size, which createBitmap would reject.
        int width = Math.max(root.getWidth(), 320);
        int height = Math.max(root.getHeight(), 480);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            // A half-transparent black layer dims the activity behind the dialog, as on a device.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.save();
            // The dialog's decor view is drawn centred on the canvas; save and restore keep the
            // translation from affecting later drawing.
            canvas.translate((width - decor.getWidth()) / 2f, (height - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        // Creates target/ when it is missing so the stream can be opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
