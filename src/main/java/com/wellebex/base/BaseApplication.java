/*
 * Application entry point that opens the local SQLite database and session, exposes a static
 * instance and context, and keeps a small static key-value store. onCreate works in order: it
 * builds the database, records the instance and initialises the hybrid framework. It then
 * registers the mini-app login nodes, sets the Encrypt3Des key parts and reads manifest meta-data
 * for the primary colour and push mode. The push service and the QbSdk file viewer start only when
 * a privacy version is stored in config. If the framework fails to start, onCreate returns before
 * any of the later steps.
 */
package com.wellebex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.wellebex.application.base.SingletonManagerMultiDexApplication;
import com.wellebex.common.download.view.DaoMaster;
import com.wellebex.common.download.view.DaoSession;
import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;
import java.util.Map;

public class BaseApplication extends SingletonManagerMultiDexApplication {

    public  static int PRIMARYCOLOR;
    private static BaseApplication mcontext;
    /**
     * 全局数据
     */
    private static Map<String, Object> globalData = new HashMap<String, Object>();
    public static boolean DOMESTICCIPHER_ENABLE = true;

    private Activity mActivity;

    public static BaseApplication getInstance() {
        return mcontext;
    }

    /**
     * Throws once the map holds more than ten entries, even for a key already present: puts
     * succeed up to the eleventh entry, and any put at size 11 fails.
     */
    public static void assignData(String key, Object data)
    {
        if (globalData.size() > 10) {
            throw new RuntimeException("超过允许最大数");
        }
        globalData.put(key, data);
    }
    public static Object getData(String key)
    {
        return globalData.get(key);
    }
    /**
     * Absent keys are ignored; removing a key frees room under the assignData limit.
     */
    public static void removeData(String key) {
        if (globalData.containsKey(key)) {
            globalData.remove(key);
        }
    }
    /*初始化SQLite数据库操作对象 */
    private DaoSession mDaoSession;

    private SQLiteDatabase db;

    private DaoMaster.DevOpenHelper mHelper;

    private DaoMaster mDaoMaster;

    /*应用生命周期初始化方法*/
    @Override
    public void onCreate() {
        super.onCreate();
        // The database is opened before mcontext is set, so getInstance still returns null while
        // it is being built.
        setDatabase();
        mcontext = this;

        try {
            HybridCore.initHybridFramework(getApplicationContext());
        } catch (HybridCore.InstantiationException e) {
            // A failed framework start ends onCreate here, skipping the key parts, push set-up and
            // file-viewer set-up below.
            return;
        }
        // the app's answers to the mini apps' sign-in calls (global JS nodes)
        MiniAppLoginNodes.register();

        // Static key parts for Encrypt3Des; they are set only when the framework start above
        // succeeded.
        Encrypt3Des.sEncryptKey1 = "KEYPART1";
        Encrypt3Des.sEncryptKey2 = "KEYPART2";

        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo != null) {
            // Assumes the manifest declares meta-data; a missing primaryColor entry reads as 0.
            PRIMARYCOLOR =appInfo.metaData.getInt("primaryColor");
            int isOpenPush = appInfo.metaData.getInt("isOpenPush",0);
            // Values 1 and 2 both turn push on; the manager is initialised at once, but its
            // service starts only if a privacy version is already recorded.
            if (1 == isOpenPush || 2 == isOpenPush) {
                AbstractPushManager.init((Application) getApplicationContext());
                String privacyVersion = HybridCore.getInstance().readConfig("S_PRIVACY_VERSION");
                if (!TextUtils.isEmpty(privacyVersion) && AbstractPushManager.getInstance() != null){
                    AbstractPushManager.getInstance().initPushService(getApplicationContext());
                }
            }
        }
        //同意隐私声明显示文件查看器
        String privacyVersion = HybridCore.getInstance().readConfig("S_PRIVACY_VERSION");
        if (!TextUtils.isEmpty(privacyVersion)){
            // Device, Android and subscriber ids are switched off for QbSdk before its environment
            // initialises.
            QbSdk.canGetDeviceId(false);
            QbSdk.canGetAndroidId(false);
            QbSdk.canGetSubscriberId(false);
            QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
                @Override
                public void onViewInitFinished(boolean b) {
                    // fileviewer_init is set to yes only when the view core loaded; otherwise it
                    // is set to an empty string.
                    if (b) {
                        AppConfig.setConfig("fileviewer_init", "yes");
                    } else {
                        AppConfig.setConfig("fileviewer_init", "");
                    }
                }
                @Override
                public void onCoreInitFinished() {
                }
            });
        }


    }

    /**
     * 获取当前的Context
     * @return
     */
    public static Context getAppContext() {
        return mcontext;
    }

    /**
     * 获取当前资源
     * @return
     */
    public static Resources getAppResources() {
        // Requires onCreate to have set mcontext first; an earlier call has no context to read
        // from.
        return mcontext.getResources();
    }
    public Activity getmActivity() {
        return mActivity;
    }

    /*修改当前Activity*/
    public void setmActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /*设定SQLite数据库*/
    private void setDatabase() {
        // DevOpenHelper opens or creates the cfzd-db database, and the writable connection from it
        // backs the DaoMaster and session.
        mHelper = new DaoMaster.DevOpenHelper(this, "cfzd-db", null);
        db = mHelper.getWritableDatabase();
        // 注意：该数据库连接属于 DaoMaster，所以多个 Session 指的是相同的数据库连接。
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();
    }
    public DaoSession getDaoSession() {
        return mDaoSession;
    }
    public SQLiteDatabase getDb() {
        return db;
    }


}
