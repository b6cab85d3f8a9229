/*
 * Inflates the result layout into the page's content area, then titles the page and shows the
 * scanned text from the intent. The label and goto_page extras are not read here.
 */
package com.wellebex.scanninggmu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellebex.gmubase.widget.PageBaseActivity;

/**
 * Shows a scanned code: extras "scan_bar_code_result" (the text), "scan_bar_code_label" and
 * "goto_page" (the page that opened it: the scanner or the history).
 */
public class QRCodeResultActivity extends PageBaseActivity {

    /** One saved scan: the text, its row id in the history database and its label. */
    public static class ScanCodeCollect {
        /**
         * Public fields with no logic, filled and read by the classes that use them.
         */
        public String value;
        public String id;
        public String lable;
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup content) {
        View.inflate(context, R.layout.scanninggmu_qr_code_result_activity, content);
    }

    @Override
    protected void onInitPage() {
        // A missing result extra yields null, which leaves the TextView empty.
        getHeader().setTitle("扫描结果");
        ((TextView) findViewById(R.id.scan_result_text)).setText(getIntent().getStringExtra("scan_bar_code_result"));
    }
}
