/*
 * Finds every InitializerListener through java.util.ServiceLoader once, in the singleton's
 * constructor, sorts them by descending priority and runs them in three phases: on application
 * create, after assets copy and after privacy. Each phase runs at most once per instance, guarded
 * by its own finish flag. Before each call a listener is checked for mutual exclusion, and a
 * successful init claims the listener's group. A listener that wants its first init after privacy
 * is held back at application create, while privacy is not yet shown, and runs in the privacy
 * phase instead. That phase then stores the shown flag.
 */
package com.wellebex.gmubase.manager;

import android.app.Application;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.InitializerListener;
import com.wellebex.gmubase.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * 用SPI 技术初始化模块
 * 
 */
public class AppInitServices {


    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppInitServices instance;

    private static final String TAG = "AppInitServices";
    /**
     * 多少毫秒为合理范围 ，超出给W和E
     */
    private static final long RATIONAL_DURATION = 20L;
    /**
     * A duration from RATIONAL_DURATION up to just below this value logs as a warning, and this
     * value or more logs as an error.
     */
    private static final long WARN_DURATION = 80L;
    private ArrayList<InitializerListener> initializerListenerArrayList;
    private ArrayList<String> initializerNameList;

    /**
     * Each of these flags is set at the end of its phase, so a second call to that phase returns
     * at once.
     */
    private boolean applicationCreateInitFinish = false;
    private boolean afterAssetsCopyInitFinish = false;
    private boolean afterPrivacyInitFinish = false;
    /**
     * Read once at construction and never changed after, so the write in invokeInitAfterPrivacy
     * only takes effect on the next construction.
     */
    private boolean hasShowPrivacy;

    private static final String STORAGE_KEY_SHOW_PRIVACY = "HAS_SHOW_PRIVACY";
    /**
     * 互斥初始化组
     */
    private HashMap<String, String> moduleGroupMutuallyExclusiveName;

    private AppInitServices() {
        // Any non-empty stored value counts as shown; invokeInitAfterPrivacy stores the key itself
        // as the value.
        hasShowPrivacy = !TextUtils.isEmpty(HybridCore.getInstance().readConfig(STORAGE_KEY_SHOW_PRIVACY));
        //配置关闭首次运行初始化时，视为已展示过隐私
        if ("false".equalsIgnoreCase(AppConfig.getConfig("FIRST_RUN_INIT"))) {
            hasShowPrivacy = true;
        }
        if (initializerListenerArrayList != null) {
            LogUtils.d(TAG, "AppInitServices 已经遍历过初始化实现类");
            return;
        }
        // Names are collected in discovery order and are not sorted, while the listener list is
        // sorted below.
        Iterator<InitializerListener> iterator = ServiceLoader.load(InitializerListener.class).iterator();
        initializerListenerArrayList = new ArrayList<>();
        initializerNameList = new ArrayList<>();
        moduleGroupMutuallyExclusiveName = new HashMap<>();
        while(iterator.hasNext()) {
            InitializerListener listener = iterator.next();
            initializerListenerArrayList.add(listener);
            initializerNameList.add(listener.getInitializerName());
        }
        // Higher priority runs first: priorities 5, 0, 10 run in the order 10, 5, 0.
        Collections.sort(initializerListenerArrayList, new Comparator<InitializerListener>() {
            @Override
            public int compare(InitializerListener o1, InitializerListener o2) {
                //大的放前面
                return o2.priority() - o1.priority();
            }
        });
    }

    public static AppInitServices getInstance() {
        if (instance == null) {
            instance = new AppInitServices();
        }
        return instance;
    }

    /**
     * Application 创建时调用
     */
    public void invokeInitOnApplicationCreate(Application app) {
        if (initializerListenerArrayList == null || initializerListenerArrayList.size() == 0 || applicationCreateInitFinish) {
            return;
        }
        for (InitializerListener listener : initializerListenerArrayList) {
            // Held back for invokeInitAfterPrivacy, which runs initOnApplicationCreate for it
            // while hasShowPrivacy is still false.
            if (listener.shouldFirstInitAfterPrivacy() && !hasShowPrivacy) {
                continue;
            }
            long start = System.currentTimeMillis();
            // Exclusion is checked before the init call, and only a true return claims the group
            // and logs the time.
            if (checkNotInitMutuallyExclusive(listener) && listener.initOnApplicationCreate(app)) {
                addModuleHasInitName(listener);
                log(listener, "initOnApplicationCreate", System.currentTimeMillis() - start);
            }
        }
        applicationCreateInitFinish = true;
    }

    /**
     * 在导出资源之后调用
     */
    public void invokeInitAfterAssetsCopy() {
        if (initializerListenerArrayList == null || initializerListenerArrayList.size() <= 0 || afterAssetsCopyInitFinish) {
            return;
        }
        for (InitializerListener listener : initializerListenerArrayList) {
            long start = System.currentTimeMillis();
            // This phase has no privacy hold-back, so it can run before privacy is shown.
            if (checkNotInitMutuallyExclusive(listener) && listener.initAfterAssetsCopy()) {
                addModuleHasInitName(listener);
                log(listener, "invokeInitAfterAssetsCopy", System.currentTimeMillis() - start);
            }
        }
        afterAssetsCopyInitFinish = true;
    }

    /**
     * 在隐私权限后调用
     */
    public void invokeInitAfterPrivacy() {
        if (initializerListenerArrayList == null || initializerListenerArrayList.size() == 0 || afterPrivacyInitFinish) {
            return;
        }
        for (InitializerListener listener : initializerListenerArrayList) {
            long start = System.currentTimeMillis();
            // start is shared, so the time logged for initAfterPrivacy also includes a deferred
            // initOnApplicationCreate run just before it.
            if (checkNotInitMutuallyExclusive(listener)) {
                //隐私权限前第一次安装初始化完没有初始化，在次初始化下
                if (listener.shouldFirstInitAfterPrivacy() && !hasShowPrivacy && listener.initOnApplicationCreate((Application) HybridCore.getInstance().getContext()
                    .getApplicationContext())) {
                        addModuleHasInitName(listener);
                        log(listener, "initOnApplicationCreate after privacy", System.currentTimeMillis() - start);
                }
                // Runs whether or not the deferred init above ran or succeeded.
                if (listener.initAfterPrivacy()) {
                    addModuleHasInitName(listener);
                    log(listener, "invokeInitAfterPrivacy", System.currentTimeMillis() - start);
                }
            }
        }
        afterPrivacyInitFinish = true;
        // Makes the next construction read a non-empty value and treat privacy as shown.
        HybridCore.getInstance().writeConfig(STORAGE_KEY_SHOW_PRIVACY,STORAGE_KEY_SHOW_PRIVACY);
    }

    /**
     * An empty group name records nothing.
     */
    private void addModuleHasInitName(InitializerListener listener) {
        if (!TextUtils.isEmpty(listener.moduleGroupNameForMutuallyExclusive())) {
            moduleGroupMutuallyExclusiveName.put(listener.moduleGroupNameForMutuallyExclusive(), listener
                .getInitializerName());
        }
    }

    /**
     * 有多个模块实现了初始化接口但是有些case只需要初始化一个
     */
    private boolean checkNotInitMutuallyExclusive(InitializerListener initializerListener) {
        // Names are matched against every discovered initializer, not only those that have already
        // run. If A lists "B" and B is present, A is skipped in every phase.
        String[] nameArray = initializerListener.initializerNameMutuallyExclusive();
        if (nameArray != null) {
            for (String mutuallyExclusiveName : nameArray) {
                //用户自定义了互斥的初始化
                if (initializerNameList.contains(mutuallyExclusiveName)) {
                    LogUtils.w(TAG, initializerListener + " 因为和[" + mutuallyExclusiveName + "]互斥，取消初始化");
                    return false;
                }
            }
        }
        //模块互斥
        if (!TextUtils.isEmpty(initializerListener.moduleGroupNameForMutuallyExclusive())) {
            // Once a group is claimed, only the claiming name passes. If X claims group "push", a
            // later Y in "push" is skipped, while X itself still passes in later phases.
            if (moduleGroupMutuallyExclusiveName.containsKey(initializerListener.moduleGroupNameForMutuallyExclusive())) {
                if (!initializerListener.getInitializerName()
                    .equals(moduleGroupMutuallyExclusiveName.get(initializerListener.moduleGroupNameForMutuallyExclusive()))) {
                    LogUtils.w(TAG, initializerListener + " 因为同组已有模块初始化，本取消初始化");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 15 ms logs as debug, 20 ms as a warning and 80 ms as an error.
     */
    private void log(InitializerListener listener, String method, long duration) {
        if (duration < RATIONAL_DURATION) {
            LogUtils.d(TAG, "[" + listener + "] " + method + " use " + duration + " ms");
        } else if (duration < WARN_DURATION) {
            LogUtils.w(TAG, "[" + listener + "] " + method + " use " + duration + " ms");
        } else {
            LogUtils.e(TAG, "[" + listener + "] " + method + " use " + duration + " ms,check the reason");
        }
    }


}
