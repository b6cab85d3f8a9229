package com.wellebex.scanninggmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The framed scanner (gmu://barcode) opened by a page's scanning.scan, its history and result pages, scanning.gen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanningGMUTest {

    private static final String PAGE = "file:///android_asset/www/news.html";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Camera and storage are granted up front so the scanner's permission checks pass without
        // a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the emulated media player plays the scanner's beep like any sound
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Pops the next started intent and fails if it does not name page. It then builds that
     * activity through setup (create, start, resume) and idles the main looper so work it posted
     * has run. Each call consumes one started intent.
     */
    private <T extends Activity> T next(Class<T> page) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(page, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPageScanReadsTheCodeInTheFrameAndKeepsItInTheHistory() throws Exception {
        JsPage page = JsPage.open(PAGE);
        String id = page.exec("scanning.scan", "{}");
        ScanningGMUActivity scanner = next(ScanningGMUActivity.class);
        CameraFrames.surfaceCreated((SurfaceView) scanner.findViewById(R.id.scanninggmu_preview_view));

        // The frame carrying the code reaches the scanner through the shadow camera's preview
        // callback, the way a real camera delivers preview frames.
        shadowOf(CameraFrames.camera()).invokePreviewCallback(CameraFrames.frame(CameraFrames.camera(), "EASYRICH-QR-42"));

        // await rather than answer, because the page's answer need not be there when the callback
        // returns.
        assertEquals("EASYRICH-QR-42", page.await(id).getJSONObject("data").getString("result"));
        assertTrue(scanner.isFinishing());
        // The decoded code is also saved; the first row of the history cursor holds it in the
        // column named value.
        Cursor history = ScanningGMUActivity.DBHelper.getInstance(app).fetchAllData();
        assertTrue(history.moveToFirst());
        assertEquals("EASYRICH-QR-42", history.getString(history.getColumnIndex("value")));
        history.close();
    }

    @Test
    public void aScannerOpenedNativelyAfterAPageScanShowsItsResultItself() throws Exception {
        JsPage page = JsPage.open(PAGE);
        String id = page.exec("scanning.scan", "{}");
        ScanningGMUActivity scanner = next(ScanningGMUActivity.class);
        CameraFrames.surfaceCreated((SurfaceView) scanner.findViewById(R.id.scanninggmu_preview_view));
        shadowOf(CameraFrames.camera()).invokePreviewCallback(CameraFrames.frame(CameraFrames.camera(), "PAGE-CODE"));
        assertEquals("PAGE-CODE", page.await(id).getJSONObject("data").getString("result"));
        // After the page scan has been answered, a scanner opened natively must show its own
        // result page, not answer the page.
        nativeScanShowsItsResult();
    }

    @Test
    public void aScannerOpenedNativelyAfterAPageScanLeftWithBackShowsItsResultItself() throws Exception {
        JsPage page = JsPage.open(PAGE);
        String id = page.exec("scanning.scan", "{}");
        ActivityController<ScanningGMUActivity> left = Robolectric.buildActivity(ScanningGMUActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Back leaves this scanner without a code; it is then taken through pause, stop and
        // destroy before the native scan starts.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        nativeScanShowsItsResult();
        // Neither the back press nor the native scan's code gives the page's earlier call an
        // answer.
        assertNull(page.answer(id));
    }

    /** A page scan left with back, then a new page scan opened before the old scanner goes: the new scan answers its page. */
    @Test
    public void aNewPageScanAnswersItsPageAfterTheOldScannerGoes() throws Exception {
        JsPage page = JsPage.open(PAGE);
        page.exec("scanning.scan", "{}");
        ActivityController<ScanningGMUActivity> left = Robolectric.buildActivity(ScanningGMUActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        left.get().onBackPressed();
        // The old scanner is only stopped here. It is destroyed after the second scanner is built,
        // so its teardown runs while the new scan is pending and must not cut the page off from
        // the new answer.
        left.pause().stop();
        String id = page.exec("scanning.scan", "{}");
        ScanningGMUActivity scanner = next(ScanningGMUActivity.class);
        left.destroy();
        CameraFrames.surfaceCreated((SurfaceView) scanner.findViewById(R.id.scanninggmu_preview_view));
        shadowOf(CameraFrames.camera()).invokePreviewCallback(CameraFrames.frame(CameraFrames.camera(), "SECOND-CODE"));
        assertEquals("SECOND-CODE", page.await(id).getJSONObject("data").getString("result"));
    }

    private void nativeScanShowsItsResult() throws Exception {
        GmuManager.getInstance().openGmu(app, "gmu://barcode");
        ScanningGMUActivity scanner = next(ScanningGMUActivity.class);
        CameraFrames.surfaceCreated((SurfaceView) scanner.findViewById(R.id.scanninggmu_preview_view));
        shadowOf(CameraFrames.camera()).invokePreviewCallback(CameraFrames.frame(CameraFrames.camera(), "NATIVE-CODE"));
        // The result page may start later than the frame, so this polls with peek, which leaves
        // the intent queued for next to take.
        JsPage.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        QRCodeResultActivity result = next(QRCodeResultActivity.class);
        assertEquals("NATIVE-CODE", ((TextView) result.findViewById(R.id.scan_result_text)).getText().toString());
    }

    @Test
    public void anAlbumPictureWithoutACodeClosesTheScannerWithoutAnswer() throws Exception {
        JsPage page = JsPage.open(PAGE);
        String id = page.exec("scanning.scan", "{}");
        final ScanningGMUActivity scanner = next(ScanningGMUActivity.class);
        // The album button asks for a picture through an ACTION_PICK intent started for a result.
        scanner.findViewById(R.id.textalbum).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File blank = new File(app.getCacheDir(), "blank.png");
        // An all-white 200 by 200 PNG written to the cache dir holds no code for the decoder to
        // find.
        Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(0xFFFFFFFF);
        try (FileOutputStream out = new FileOutputStream(blank)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file's URI comes back as the pick result, the way a gallery would return it.
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blank)));

        // Decoding the picture may finish after receiveResult returns, so this waits until the
        // scanner is finishing, then checks that the page got no answer.
        JsPage.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scanner.isFinishing();
            }
        });
        assertNull(page.answer(id));
    }

    @Test
    public void genAnswersAPngOfTheQrCode() throws Exception {
        JsPage page = JsPage.open(PAGE);
        // size is passed as the string 150 and comes back as the bitmap's width; desc is the text
        // the QR code encodes.
        JSONObject answer = page.call("scanning.gen", "{\"desc\":\"易富 QR\",\"size\":\"150\"}");

        // The answer's data.result is the PNG encoded as Base64.
        byte[] png = Base64.decode(answer.getJSONObject("data").getString("result"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(150, bitmap.getWidth());
        // 150 by 150 gives 22500 ARGB ints, read with a row stride of 150, so row y starts at
        // index 150 * y.
        int[] pixels = new int[150 * 150];
        bitmap.getPixels(pixels, 0, 150, 0, 0, 150, 150);
        // ZXing reads the pixels back, so the round trip shows the image encodes desc, non-ASCII
        // text included.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(150, 150, pixels)));
        assertEquals("易富 QR", new MultiFormatReader().decode(image).getText());
    }

    @Test
    public void theHistoryListsSavedScansOpensAResultAndDeletesARow() throws Exception {
        ScanningGMUActivity.DBHelper db = ScanningGMUActivity.DBHelper.getInstance(app);
        // Clearing first leaves exactly the two rows inserted here.
        db.deleteAllData();
        db.insertData("first code", 1, "");
        db.insertData("second code", 1, "");
        GmuManager.getInstance().openGmu(app, "gmu://barcode");
        ScanningGMUActivity scanner = next(ScanningGMUActivity.class);
        // The header's first right button opens the history; its label is checked as shown before
        // the click.
        TextView historyButton = scanner.getHeader().getRightBtn1();
        assertEquals("历史", historyButton.getText().toString());
        historyButton.performClick();

        QRCodeHistoryActivity history = next(QRCodeHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.refresh_list);
        // With rows present, the empty view stays hidden.
        assertEquals(View.GONE, history.findViewById(R.id.empty).getVisibility());
        // row 0 is the pull-down header; the newest scan comes first
        View row = list.getChildAt(1);
        assertEquals("second code", ((TextView) row.findViewById(R.id.OrCodeTv)).getText().toString());
        // Clicking position 1, the first scan row, opens the result page with that row's value.
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        QRCodeResultActivity result = next(QRCodeResultActivity.class);
        assertEquals("second code", ((TextView) result.findViewById(R.id.scan_result_text)).getText().toString());

        // The row's trash view deletes the row: a toast confirms it, the adapter keeps one scan
        // besides header and footer, and first code moves up to position 1.
        row.findViewById(R.id.CanDeleteRefreshLvSwipeItemTrashLL).performClick();
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("first code", ((QRCodeResultActivity.ScanCodeCollect) list.getItemAtPosition(1)).value);
    }

    /** Pulled down twice, the history shows its third page; pulled up at its end, its footer names the page before. */
    @Test
    public void pullingTheHistoryDownTwiceShowsItsThirdPageAndUpNamesTheSecond() throws Exception {
        ScanningGMUActivity.DBHelper db = ScanningGMUActivity.DBHelper.getInstance(app);
        db.deleteAllData();
        // Thirty rows, code 0 to code 29. Newest first at ten per page, page one holds code 29 to
        // code 20, page two code 19 to code 10, and page three code 9 to code 0.
        for (int i = 0; i < 30; i++) {
            db.insertData("code " + i, 1, "");
        }
        GmuManager.getInstance().openGmu(app, "gmu://barcode");
        next(ScanningGMUActivity.class).getHeader().getRightBtn1().performClick();
        ListView list = (ListView) next(QRCodeHistoryActivity.class).findViewById(R.id.refresh_list);

        // Each pull is a down event, a 100 pixel drag downward from y 100 to 200, and an up event,
        // all passed to the list's own touch handling.
        for (int pull = 0; pull < 2; pull++) {
            list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
            list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 200, 0));
        }
        // the newest scan comes first, so the third page holds the ten oldest
        assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("code 9", ((QRCodeResultActivity.ScanCodeCollect) list.getItemAtPosition(1)).value);
        assertEquals("code 0", ((QRCodeResultActivity.ScanCodeCollect) list.getItemAtPosition(10)).value);

        // There is exactly one footer view, and it carries the label checked below.
        assertEquals(1, list.getFooterViewsCount());
        // Selecting the last adapter position puts the list at its end, and idling lays it out
        // before the drag.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A 100 pixel drag upward, with no up event, is enough for the footer to show its label.
        list.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 100, 200, 0));
        assertEquals("查看第2页数据", ((TextView) list.findViewById(R.id.CanDeleteRefreshFooterLableTv)).getText().toString());
    }
}
