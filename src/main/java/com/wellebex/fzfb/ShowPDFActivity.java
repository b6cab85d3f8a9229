/*
 * Shows a PDF as a vertical stack of page images and keeps the agree button blocked by two
 * conditions: a countdown from the countdownTime extra and, when readToEnd is set, a scroll to the
 * bottom. onCreate wires the title and button, starts the once-a-second tick and calls load, which
 * opens a local file or first downloads into the cache; show then renders every page. The tick,
 * the scroll listener and show's posted check all end in updateAgreeBtn, which reads countdown and
 * readEnd to set the button's text and state. Close, back and agree all go through finishWith, so
 * the caller gets an operate extra.
 */
package com.wellebex.fzfb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import cn.com.jrj.easyrich.R;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.utils.ResourceReCoverUtil;
import com.wellebex.view.TitleView;

import java.io.File;

/**
 * 协议 PDF 阅读页：显示 url 的 PDF（网络地址先下载到缓存目录）。同意按钮在倒计时 countdownTime 秒结束、且
 * （readToEnd 时）滚动到文档底部后才可点；点同意以 operate="agree" 返回，关闭/返回以 operate="close" 返回。
 */
public class ShowPDFActivity extends Activity {

    /**
     * Bound to the main looper, so the tick updates the button on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NestedScrollView scroll;
    private LinearLayout pages;
    private Button agreeBtn;
    private String agreeText;
    private String readToEndText;
    private boolean readToEnd;
    /**
     * Latches to true once the bottom is seen and is never reset, so scrolling back up keeps the
     * button enabled.
     */
    private boolean readEnd = false;
    /**
     * Seconds left. Zero or below means the countdown no longer blocks the button.
     */
    private int countdown;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With countdownTime "3", the ticks at 1, 2 and 3 seconds show 2, 1 and 0; at 0 no
            // further tick is posted.
            countdown--;
            updateAgreeBtn();
            if (countdown > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pdf);
        Intent intent = getIntent();

        TitleView title = (TitleView) findViewById(R.id.title);
        title.getTitleTV().setText(intent.getStringExtra("title"));
        title.getTitleTV().setVisibility(View.VISIBLE);
        // With showClose false no close button appears, yet the back key still returns "close".
        if (intent.getBooleanExtra("showClose", true)) {
            title.getLy_title_left_2().setVisibility(View.VISIBLE);
            title.getLy_title_left_2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWith("close");
                }
            });
        }

        agreeBtn = (Button) findViewById(R.id.pdf_agree);
        String primaryColor = intent.getStringExtra("primaryColor");
        if (!TextUtils.isEmpty(primaryColor)) {
            // The same color goes on the title and the button; a missing "#" is added first.
            int color = Color.parseColor(primaryColor.startsWith("#") ? primaryColor : "#" + primaryColor);
            title.setbgcolor(color);
            agreeBtn.setBackgroundColor(color);
        }
        agreeBtn.setVisibility(intent.getBooleanExtra("showAgreeBtn", true) ? View.VISIBLE : View.GONE);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith("agree");
            }
        });
        // Empty or missing texts fall back to the app's string resources.
        agreeText = TextUtils.isEmpty(intent.getStringExtra("agreeBtnText")) ? getString(R.string.pdf_agree) : intent.getStringExtra("agreeBtnText");
        readToEndText = TextUtils.isEmpty(intent.getStringExtra("readToEndBtnText")) ? getString(R.string.pdf_read_to_end) : intent.getStringExtra("readToEndBtnText");
        readToEnd = intent.getBooleanExtra("readToEnd", true);
        try {
            // A missing extra makes parseInt(null) throw NumberFormatException, and so does
            // non-numeric text, so both mean no countdown. A negative value also leaves the button
            // unblocked.
            countdown = Integer.parseInt(intent.getStringExtra("countdownTime"));
        } catch (NumberFormatException e) {
            countdown = 0;
        }

        pages = (LinearLayout) findViewById(R.id.pdf_pages);
        scroll = (NestedScrollView) findViewById(R.id.pdf_scroll);
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                checkReadEnd();
            }
        });
        // Sets the initial text before any tick, e.g. agreeText + "(5s)" in the disabled style.
        updateAgreeBtn();
        if (countdown > 0) {
            handler.postDelayed(tick, 1000);
        }
        load(intent.getStringExtra("url"));
    }

    /** A net address is downloaded first; anything else is a local file (path or file: address). */
    private void load(final String url) {
        // Anything not starting with "http" (which also covers https) is treated as local.
        // Uri.parse(...).getPath() turns a file: address into its path and leaves a plain absolute
        // path as it is.
        if (url == null || !url.startsWith("http")) {
            show(url == null ? null : new File(Uri.parse(url).getPath()));
            return;
        }
        // Every download overwrites the same cache file. Code 0 is read as success with msg as the
        // saved path; any other code passes null to show.
        ResourceReCoverUtil.reCoverFileAsync(url, new File(getCacheDir(), "show_pdf.pdf").getPath(), new IInterceptListener() {
            @Override
            public void onComplete(int code, String msg) {
                show(code == 0 ? new File(msg) : null);
            }
        });
    }

    /** Renders each page to the screen's width; a short document counts as read once shown. */
    private void show(File file) {
        // The download can finish after the page has closed; in that case nothing is rendered.
        if (isFinishing()) {
            return;
        }
        try {
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The height keeps the page's aspect ratio at screen width. For example, 1080 px
                // wide and a 595x842 page give 1080*842/595 = 1528 px, with integer division
                // dropping the fraction.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // A fresh ARGB_8888 bitmap is fully transparent, so filling it white first gives
                // the rendered page a white background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // Each page is closed before the next openPage, because PdfRenderer allows only
                // one open page at a time.
                page.close();
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
            renderer.close();
        } catch (Exception e) {
            // On any failure the toast shows and the method returns before the posted read check.
            // A document that fails before its first page therefore leaves the button blocked when
            // readToEnd is set.
            e.printStackTrace();
            Toast.makeText(this, R.string.pdf_load_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Posted so the check runs after the added pages are laid out; checked immediately,
        // canScrollVertically would still see the old, empty content.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                checkReadEnd();
            }
        });
    }

    private void checkReadEnd() {
        // canScrollVertically(1) being false means nothing is left below. Requiring at least one
        // page keeps an empty view from counting as read.
        if (!readEnd && pages.getChildCount() > 0 && !scroll.canScrollVertically(1)) {
            readEnd = true;
            updateAgreeBtn();
        }
    }

    private void updateAgreeBtn() {
        // Example: with countdown 0, readToEnd true and the bottom not yet reached, the button
        // shows the read-to-end text, disabled at half opacity. Once readEnd turns true, it shows
        // the agree text, enabled at full opacity.
        boolean enabled = countdown <= 0 && (!readToEnd || readEnd);
        if (countdown > 0) {
            agreeBtn.setText(agreeText + "(" + countdown + "s)");
        } else {
            agreeBtn.setText(enabled ? agreeText : readToEndText);
        }
        agreeBtn.setEnabled(enabled);
        agreeBtn.setAlpha(enabled ? 1f : 0.5f);
    }

    private void finishWith(String operate) {
        // Always RESULT_OK; the caller tells agree from close by the operate extra.
        setResult(RESULT_OK, new Intent().putExtra("operate", operate));
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWith("close");
    }

    @Override
    protected void onDestroy() {
        // Removes a pending tick so it cannot touch the button after the activity is gone.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
