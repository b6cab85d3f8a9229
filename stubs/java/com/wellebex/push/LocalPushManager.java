/* Stand-in for the app's push SDK integration (a vendor push service, which is not rebuilt here): it is found
   through META-INF/services like a real push module and lets the app's push start-up run; no push server exists. */
package com.wellebex.push;

import android.content.Context;

import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.utils.LogUtils;

public class LocalPushManager extends AbstractPushManager {

    @Override
    public void initPushService(Context context) {
        LogUtils.d("push", "push service started for " + context.getPackageName());
    }
}
