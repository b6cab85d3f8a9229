package com.wellebex.gmubase.Interface;

import android.app.Application;

/**
 * Describes how a module initializer is ordered and gated during app startup.
 */
public interface InitializerListener {

    /**
     * 返回Initializer的名字
     * @return
     */
    String getInitializerName();

    /**
     * some module may depends on others
     * @return
     */
    int priority();

    /**
     * init component after user agreed privacy
     * a lot of sdk need user agreed privacy before call sdk method
     * eg: jsbridge, tracker
     * @return
     */
    boolean initAfterPrivacy();

    /**
     * like mutually exclusive
     * @return
     */
    String[] initializerNameMutuallyExclusive();

    /**
     * init some sdk need user agreed Privacy and mutually exclusive with others
     * eg: push
     * @return
     */
    boolean shouldFirstInitAfterPrivacy();

    /**
     * Whether initialization has to wait until assets have been copied.
     */
    boolean initAfterAssetsCopy();


    /**
     * mutually exclusive without deleting
     * @return
     */
    String moduleGroupNameForMutuallyExclusive();

    /**
     * init member function after the application onCreate
     * @return
     */
    boolean initOnApplicationCreate(Application app);

}
