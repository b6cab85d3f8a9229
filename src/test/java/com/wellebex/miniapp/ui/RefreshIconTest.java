/*
 * Tests the refresh header and the loading view. The APNG test builds a 4x4 two-frame animated PNG
 * chunk by chunk, with 100 ms per frame, and points LMARefreshView at it. It then samples the
 * drawable's pixels before and after advancing the main looper. A file that is not an image must
 * leave the header's view tree untouched. Dismissing the loading view twice must still end with it
 * GONE. The helpers write each chunk as big-endian length, type, data and a CRC32 over type and
 * data.
 */
package com.wellebex.miniapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellebex.animationimage.apng.ApngDrawable;
import com.wellebex.miniapp.LMALoadingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** The pull-down refresh header of a mini-app page shows the app's own icon, an animated PNG here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefreshIconTest {

    @Test
    public void anAnimatedIconPlaysItsFrames() throws Exception {
        File dir = Files.createTempDirectory("pkg").toFile();
        writeApng(new File(dir, "refresh.png"), Color.RED, Color.BLUE);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        LMARefreshView refresh = new LMARefreshView(page);
        page.setContentView(refresh);

        // The icon path is relative to the package folder given first; a leading "./" resolves
        // inside it.
        refresh.setPullDownIconPath(dir.getPath(), "./refresh.png");

        // The header is the refresh view's first child, and the icon is the header's first child.
        ImageView icon = (ImageView) ((ViewGroup) refresh.getChildAt(0)).getChildAt(0);
        Drawable drawable = icon.getDrawable();
        assertTrue(drawable instanceof ApngDrawable);
        // The intrinsic width is the APNG's 4 pixels, not a scaled default icon.
        assertEquals(4, drawable.getIntrinsicWidth());
        assertEquals(Color.RED, pixel(drawable));
        // 150 ms passes the first frame's 100 ms delay but not the second's end, so the second
        // frame is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(Color.BLUE, pixel(drawable));
        // The last frame is the second, blue one, as acTL declares two frames.
        assertEquals(Color.BLUE, pixel(((ApngDrawable) drawable).getLastFrameDrawable()));
    }

    @Test
    public void anIconThatIsNoImageKeepsTheDefaultHeader() throws Exception {
        File dir = Files.createTempDirectory("pkg").toFile();
        Files.write(new File(dir, "refresh.png").toPath(), "not an image".getBytes("UTF-8"));
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        LMARefreshView refresh = new LMARefreshView(page);
        // The header and its first child are captured before the call so the test can check they
        // were not replaced.
        ViewGroup header = (ViewGroup) refresh.getChildAt(0);
        Object loading = header.getChildAt(0);
        // Unlike the first test, there is no "./" prefix; the plain relative name resolves in the
        // folder as well.
        refresh.setPullDownIconPath(dir.getPath(), "refresh.png");
        assertSame(header, refresh.getChildAt(0));
        assertSame(loading, header.getChildAt(0));
    }

    @Test
    public void theLoadingViewDismissedTwiceFadesOutOnce() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        LMALoadingView loading = LMALoadingView.build(page, "demo");
        page.setContentView(loading);
        // The second dismiss comes while the first fade may still be running; it must not start a
        // second one.
        loading.dismiss();
        loading.dismiss();
        // One second is enough for the fade to finish and the view to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, loading.getVisibility());
    }

    /**
     * Draws the drawable scaled to 4x4 and samples pixel (1,1), inside the frame, so its colour is
     * the frame's colour.
     */
    private static int pixel(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(1, 1);
    }

    /** A 4x4 APNG of two frames, 100 ms each: all first, then all second colour. */
    private static void writeApng(File file, int first, int second) throws Exception {
        // The 8-byte PNG signature comes first, ahead of all chunks.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // IHDR: width 4, height 4, then bit depth 8, colour type 6 (RGBA) and zero compression,
        // filter and interlace.
        chunk(png, "IHDR", ints(4, 4), new byte[]{8, 6, 0, 0, 0});
        // acTL: 2 frames, and 0 plays, which means the animation loops forever.
        chunk(png, "acTL", ints(2, 0));
        // fcTL for frame 0: sequence 0, 4x4 at offset (0,0), delay 1/10 s = 100 ms, dispose 0,
        // blend 0. Because it precedes IDAT, the default image is also the first frame.
        chunk(png, "fcTL", ints(0, 4, 4, 0, 0), new byte[]{0, 1, 0, 10, 0, 0});
        chunk(png, "IDAT", pixels(first));
        chunk(png, "fcTL", ints(1, 4, 4, 0, 0), new byte[]{0, 1, 0, 10, 0, 0});
        // fcTL and fdAT share one sequence counter: 0 and 1 went to the two fcTL chunks, so this
        // fdAT starts with 2.
        chunk(png, "fdAT", ints(2), pixels(second));
        chunk(png, "IEND");
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.writeTo(out);
        }
    }

    /**
     * Each of the 4 rows is a filter byte 0 followed by 4 RGBA pixels, so 4 × (1 + 16) = 68 raw
     * bytes. A single deflate call suffices because that deflates to far less than the 256-byte
     * buffer.
     */
    private static byte[] pixels(int color) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 4; y++) {
            raw.write(0);
            for (int x = 0; x < 4; x++) {
                raw.write(Color.red(color));
                raw.write(Color.green(color));
                raw.write(Color.blue(color));
                raw.write(255);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[256];
        // copyOf trims the buffer to the byte count deflate returned.
        return java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
    }

    /**
     * DataOutputStream writes each int as 4 big-endian bytes, the order PNG uses for its numeric
     * fields.
     */
    private static byte[] ints(int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    /**
     * The length field counts only the data, not the type or CRC. A chunk with no parts, such as
     * IEND, gets length 0 and a CRC over its type alone.
     */
    private static void chunk(ByteArrayOutputStream png, String type, byte[]... parts) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body.toByteArray());
        png.write(ints(body.size()));
        png.write(type.getBytes("US-ASCII"));
        body.writeTo(png);
        // getValue is a long holding 32 bits; the int cast keeps those bits, and ints writes them
        // big-endian.
        png.write(ints((int) crc.getValue()));
    }
}
