/*
 * Native-rendered page fragment that can gray its host window and can let the page's input
 * parameters take over the back button. On each resume it opens ProxyPopActivity when the isProxy
 * string is "Y" and a Wi-Fi proxy is detected.
 */
package com.wellebex.fzfb;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.Values;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.jsnative.CommonJsNativeFragment;
import com.wellebex.view.ProxyPopActivity;

public class McommonJsNativeFragment extends CommonJsNativeFragment {
    private Boolean mDisableBack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A ColorMatrix with saturation 0 turns every colour gray, and placing it on the decor
        // view's hardware layer applies it to the whole window.
        if (Values.LAMENT_ENABLE) {
            //设置灰化
            Paint paint = new Paint();
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            paint.setColorFilter(filter);
            //给当前窗口设置参数
            getActivity().getWindow().getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        if (mInputParam != null) {
            // Setting either disableBack or disableSwipeGestureBack to true disables back. When
            // mInputParam is null, the earlier value is kept.
            mDisableBack = mInputParam.has("disableBack") && mInputParam.optBoolean("disableBack");
            mDisableBack = mDisableBack || mInputParam.has("disableSwipeGestureBack") && mInputParam.optBoolean("disableSwipeGestureBack");
        }

        ((PageBaseActivity) getActivity()).setBackButtonClickListener(new PageBaseActivity.IBackButtonClick() {
            @Override
            public void onClick() {
                // With back disabled, the click becomes an onBackClick global event for the page
                // to handle; otherwise the host PageBaseActivity's normal back handling runs.
                if (mDisableBack) {
                    if (mInstance != null) {
                        mInstance.fireGlobalEventCallback("onBackClick", null);
                    }
                } else {
                    ((PageBaseActivity) getActivity()).onBackButtonClicked(getHeader().getBackBtn());
                }
            }
        });

        if ("Y".equals(getResources().getString(R.string.isProxy))
                && GeneralUtil.isWifiProxy(getActivity())) {
            Intent intent = new Intent(getActivity(),ProxyPopActivity.class);
            startActivity(intent);
        }
    }
}
