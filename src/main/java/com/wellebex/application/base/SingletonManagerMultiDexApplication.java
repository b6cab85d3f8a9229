/*
 * On devices below API 21, this holds application startup until the second dex file is ready. It
 * compares the SHA1 digest that the APK manifest lists for classes2.dex with the digest saved in
 * preferences named after the app version name. If they differ, it launches LoadDexActivity and
 * polls until installFinish has saved the current digest or a timeout passes. Until installFinish
 * stores a matching digest, every cold start on such devices waits out the full timeout.
 */
package com.wellebex.application.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.wellebex.application.base.PackageUtil;

public class SingletonManagerMultiDexApplication extends CommonApplication {

	public static final String KEY_DEX2_SHA1 = "dex2-SHA1-Digest";

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		LogUtils.d("loadDex", "App attachBaseContext ");
		if (Build.VERSION.SDK_INT < 21) {
			if(needWait(base)){
				waitForDexopt(base);
			}
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private boolean needWait(Context context) {
		String flag = get2thDexSHA1(context);
		LogUtils.d("loadDex", "dex2-sha1 " + flag);
		// MODE_MULTI_PROCESS makes each call re-read the file, so a digest written from another
		// process is seen on the next poll. A new version name means a new file, so each upgrade
		// waits again.
		SharedPreferences sp = context.getSharedPreferences(
                PackageUtil.getPackageInfo(context).versionName, Context.MODE_MULTI_PROCESS);
		String saveValue = sp.getString(KEY_DEX2_SHA1, "");
		return !saveValue.equals(flag);
	}

	// 读取 APK 清单中 classes2.dex 的 SHA1 值
	private String get2thDexSHA1(Context context) {
		ApplicationInfo ai = context.getApplicationInfo();
		String source = ai.sourceDir;
		// The digest stays empty if the manifest has no classes2.dex entry or reading the APK
		// throws. With nothing saved either, needWait then returns false.
		String shaDex = "";
		JarFile jar = null;
		try {
			jar = new JarFile(source);
			Manifest mf = jar.getManifest();
			Map<String, Attributes> map = mf.getEntries();
			Attributes a = map.get("classes2.dex");
			if(a!=null){
				shaDex = a.getValue("SHA1-Digest");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != jar) {
					jar.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return shaDex;
	}

	public void installFinish(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
                PackageUtil.getPackageInfo(context).versionName, Context.MODE_MULTI_PROCESS);
		sp.edit().putString(KEY_DEX2_SHA1, get2thDexSHA1(context)).commit();
	}

	public void waitForDexopt(Context base) {
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName(PackageUtil.getPackageName(this), LoadDexActivity.class.getName());// 定义一个启动Activity的对象
		intent.setComponent(componentName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		base.startActivity(intent);
		long startWait = System.currentTimeMillis();
		// The limit is 10 s, or 20 s below API 12. The loop checks every 200 ms and returns at the
		// timeout even if the digests still differ.
		long waitTime = 10 * 1000;
		if (Build.VERSION.SDK_INT < 12) {
			waitTime = 20 * 1000;
		}

		while (needWait(base)) {
			try {

				long nowWait = System.currentTimeMillis() - startWait;
				LogUtils.d("loadDex", "wait ms :" + nowWait);
				if (nowWait >= waitTime) {
					return;
				}
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
