/*
 * Keeps a static reference to the running application. At startup it initializes the hybrid
 * framework and then assigns the two static key parts used by Encrypt3Des.
 */
package com.wellebex.application.base;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.wellebex.hybrid.app.SingletonManagerApplication;

public class CommonApplication extends SingletonManagerApplication {

    private static CommonApplication mCommonApplication;
    public boolean SplashInited;

    @Override
    public void onCreate() {
        // This is set before super.onCreate, so getInstance already returns this object during the
        // rest of startup. Before onCreate runs, getInstance returns null.
        mCommonApplication = this;

        super.onCreate();

        init();
    }

    public void init() {
        try {
            HybridCore.initHybridFramework(getApplicationContext());
        } catch (HybridCore.InstantiationException e) {
            // If framework initialization fails, the Encrypt3Des key fields are left unassigned.
            return;
        }
        Encrypt3Des.sEncryptKey1 = "KEYPART1";
        Encrypt3Des.sEncryptKey2 = "KEYPART2";

    }


    public static CommonApplication getInstance() {
        return mCommonApplication;
    }
}
