/*
 * Broadcast receiver that posts message 1 to the handler it was built with. It does so on a
 * connectivity change with an available active network, when isProxy is "Y" and a Wi-Fi proxy is
 * detected; the handler decides what to show.
 */
package com.wellebex.fzfb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.util.GeneralUtil;

/**
 * 监听网络状态变化
 */
public class NetWorkChangReceiver extends BroadcastReceiver {
    private Handler handler;

    public NetWorkChangReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String action = intent.getAction();
        // Other registered actions, such as the Wi-Fi state ones, pass through with no effect.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo mNetworkInfo = manager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                String name = mNetworkInfo.getTypeName();
                if ("Y".equals(context.getResources().getString(R.string.isProxy))
                        && GeneralUtil.isWifiProxy(context)) {
                    handler.sendEmptyMessage(1);
                }
            }
        }
    }
}
