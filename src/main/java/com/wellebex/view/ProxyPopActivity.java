/*
 * Shows the pop_proxy screen, whose only exit is the tv_ok button, and that button ends the whole
 * app process.
 */
package com.wellebex.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

import com.wellebex.base.BaseActivity;
import com.wellebex.gmubase.manager.HybridCore;

public class ProxyPopActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_proxy);
        TextView textView = findViewById(R.id.tv_ok);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The posted task runs after this click handler returns. It finishes the activity
                // and clears the hybrid page stack unless the activity was started with
                // isFromSplash true. Then System.exit(0) ends the process.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        if (!getIntent().getBooleanExtra("isFromSplash", false)) {
                            HybridCore.getInstance().getPageManager().clearAllPages();
                        }
                        System.exit(0);
                    }
                }, 0);
            }
        });
    }

    /**
     * This empty override swallows the back key, so the button is the only way out.
     */
    @Override
    public void onBackPressed() {
    }
}
