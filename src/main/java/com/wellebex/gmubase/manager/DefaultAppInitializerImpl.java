/*
 * Gives every InitializerListener method a default, so a subclass overrides only what it needs.
 * Each phase returns false, so nothing is claimed or logged. Priority is 0, with no privacy
 * hold-back and no exclusions. The name is the class's simple name.
 */
package com.wellebex.gmubase.manager;

import android.app.Application;

import com.wellebex.gmubase.Interface.InitializerListener;

/**
 * 默认实现所以接口的实现抽象类，方便初始化的实现只需要实现需要的方法。
 * 无需再给每个接口都写空实现了
 */
public abstract class DefaultAppInitializerImpl implements InitializerListener {


    @Override
    public boolean initOnApplicationCreate(Application application) {
        return false;
    }

    @Override
    public boolean initAfterAssetsCopy() {
        return false;
    }

    @Override
    public boolean initAfterPrivacy() {
        return false;
    }

    @Override
    public int priority() {
        return 0;
    }

    @Override
    public boolean shouldFirstInitAfterPrivacy() {
        return false;
    }

    @Override
    public String getInitializerName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String[] initializerNameMutuallyExclusive() {
        return null;
    }

    @Override
    public String moduleGroupNameForMutuallyExclusive() {
        return "";
    }

}
