/*
 * Web page fragment that paints its host window white once the content view exists and grays the
 * window when LAMENT_ENABLE is set. On each resume it opens ProxyPopActivity if isProxy is "Y" and
 * a Wi-Fi proxy is in use.
 */
package com.wellebex.fzfb;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.Values;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.view.ProxyPopActivity;
import com.wellebex.webgmu.WebGMUFragment;

public class MwebGMUFragment extends WebGMUFragment {

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View contentView = super.onCreateContentView(inflater, root, savedInstanceState);
        // Skips painting the background when the fragment has no activity.
        if(getActivity() != null){
            getActivity().getWindow().getDecorView().setBackgroundColor(Color.parseColor("#ffffff"));
        }
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
        // This runs on every resume, so the prompt can open again each time the page returns to
        // the front while the proxy remains.
        if ("Y".equals(getResources().getString(R.string.isProxy))
                && GeneralUtil.isWifiProxy(getActivity())) {
            Intent intent = new Intent(getActivity(),ProxyPopActivity.class);
            startActivity(intent);
        }
    }
}
