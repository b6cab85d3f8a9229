package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellebex.gmubase.Interface.IGMUGlobalJSBridge;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IPreviewUpdateManager;
import com.wellebex.gmubase.network.GMUDefaultHttpAdapter;
import com.wellebex.gmubase.network.IGMUHttpAdapter;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Router of gmu:// addresses. gmu://&lt;name&gt;?k=v opens the page that the GMU config
 * &lt;name&gt;.json names (AppConfig.QII_LOCAL_GMU_PATH, where the splash copies assets gmu/, else
 * the assets themselves); an http(s)/file address opens as gmu://lightweb with it as startPage.
 */
public class GmuManager {

    /** Intent extra / fragment argument: the page's GMU config (JSON text, input params merged). */
    public static final String KEY_GMU_CONFIG = "gmu_config";
    /** Intent extra / fragment argument: the address the page was opened with. */
    public static final String KEY_GMU_URL = "gmu_url";

    /**
     * Result codes of openGmu and showInContainer. OPEN_NO_PAGE covers a missing class, a class
     * that is neither Activity nor Fragment, a failed instantiation and a missing container view.
     */
    public static final int OPEN_OK = 0;
    public static final int OPEN_NO_CONFIG = -1;
    public static final int OPEN_NO_PAGE = -2;

    private static GmuManager sInstance;

    /** Keys of the standalone mini apps in the stages of the ring (see openGmu), and the stage the next one takes. */
    private final String[] mStageKeys = new String[5];
    /**
     * Always in 0..4, advanced modulo mStageKeys.length each time a new key takes a stage.
     */
    private int mNextStage;

    public static synchronized GmuManager getInstance() {
        if (sInstance == null) {
            sInstance = new GmuManager();
        }
        return sInstance;
    }

    public int openGmu(Context context, String url) {
        return openGmu(context, url, null, null);
    }

    /**
     * Opens url with params (merged into the page's input params) and extra (copied into the
     * intent extras and the fragment arguments). 0 when the page was started.
     * A mini app's own pages (extra lma_key) open as the mini-app page of their GMU,
     * &lt;name&gt;_miniapp.json, when there is one. A mini app (gmu://miniapp) opened with input param
     * standaloneMode false runs inside the host's task (GMU miniapp_inmain); one opened by its id
     * (input param id), or at a start page of its offline package (&lt;id&gt;.vhost.light.com/...), runs
     * with that id as its key (extra lma_key); one online (http(s) start page) with the start page
     * up to its '#' as its key. A fragment page with input
     * param containerId is shown in that view of the opening activity (see showInContainer).
     */
    public int openGmu(Context context, String url, JSONObject params, Bundle extra) {
        // A null context or empty url reports OPEN_NO_CONFIG; there is no separate code for it.
        if (context == null || TextUtils.isEmpty(url)) {
            return OPEN_NO_CONFIG;
        }
        String name = null;
        if (extra != null && extra.containsKey("lma_key")) {
            String lower = url.toLowerCase();
            String gmu = lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file://")
                    ? "lightweb" : Uri.parse(url.contains("://") ? url : "gmu://" + url).getHost();
            if (loadGmuConfig(gmu + "_miniapp") != null) {
                name = gmu + "_miniapp";
            }
        }
        GmuConfig config = parseGmuConfig(name, url, params);
        if (config == null) {
            return OPEN_NO_CONFIG;
        }
        // a gmu:// address's query gives standaloneMode as the text "false"
        if ("miniapp".equals(config.getName()) && !config.getInputParams().optBoolean("standaloneMode", true)
                && loadGmuConfig("miniapp_inmain") != null) {
            // Parsed again from the start, so miniapp_inmain's own inputParams get the same query
            // and params merged in.
            config = parseGmuConfig("miniapp_inmain", url, params);
        }
        String miniAppKey = config.getInputParams().optString("id");
        String startPage = config.getInputParams().optString("startPage");
        // An explicit id wins. Otherwise a start page like abc.vhost.light.com/index.html gives
        // the key abc, and an http(s) start page keeps everything before its first '#', so routes
        // of one online app share a key.
        if (miniAppKey.isEmpty() && startPage.contains(".vhost.light.com")) {
            miniAppKey = startPage.substring(0, startPage.indexOf(".vhost.light.com"));
        } else if (miniAppKey.isEmpty() && startPage.matches("(?i)https?://.*")) {
            miniAppKey = startPage.split("#")[0];
        }
        String pageName = config.getPage();
        int flags = 0;
        // a standalone mini app runs in the stage that holds its key, else in the next stage of the
        // ring <page>, <page>2 ... <page>5, which starts afresh when it holds another app
        if ("miniapp".equals(config.getName()) && miniAppKey.length() > 0) {
            // Trace: with all stages empty, keys A to E take stages 0 to 4. Key F then finds no
            // match and takes stage 0, because mNextStage wrapped to 0. Stage 0 held A, so F gets
            // NEW_TASK and CLEAR_TASK and replaces A's task. Reopening B finds stage 1 and adds no
            // flags.
            int stage = Arrays.asList(mStageKeys).indexOf(miniAppKey);
            if (stage < 0) {
                stage = mNextStage;
                mNextStage = (stage + 1) % mStageKeys.length;
                if (mStageKeys[stage] != null) {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
                }
                mStageKeys[stage] = miniAppKey;
            }
            // Stage 0 uses the base class name and stage n appends n+1, so stage 2 loads <page>3.
            pageName += stage == 0 ? "" : String.valueOf(stage + 1);
        }
        Class<?> page;
        try {
            page = Class.forName(pageName);
        } catch (ClassNotFoundException e) {
            // A missing class returns before extra is touched.
            return OPEN_NO_PAGE;
        }
        // Only miniapp and miniapp_inmain configs stamp lma_key, and an lma_key the caller set is
        // kept. A null extra gets a new Bundle, but a non-null extra is changed in place.
        if (config.getName().startsWith("miniapp") && miniAppKey.length() > 0
                && (extra == null || !extra.containsKey("lma_key"))) {
            extra = extra == null ? new Bundle() : extra;
            extra.putString("lma_key", miniAppKey);
        }
        // Container hosting needs a Fragment page, a FragmentActivity caller and a containerId
        // input param. Without all three, a Fragment page opens in FragmentWrapperActivity
        // instead.
        if (Fragment.class.isAssignableFrom(page) && context instanceof FragmentActivity
                && config.getInputParams().has("containerId")) {
            return showInContainer((FragmentActivity) context, page, config, url, extra);
        }
        Intent intent;
        if (Activity.class.isAssignableFrom(page)) {
            intent = new Intent(context, page);
        } else if (Fragment.class.isAssignableFrom(page)) {
            intent = new Intent(context, FragmentWrapperActivity.class);
        } else {
            return OPEN_NO_PAGE;
        }
        // Extras go in first, so the config and url below overwrite any keys of the same name the
        // caller passed.
        if (extra != null) {
            intent.putExtras(extra);
        }
        intent.putExtra(KEY_GMU_CONFIG, config.toJSONString());
        intent.putExtra(KEY_GMU_URL, url);
        // flags is 0 unless a ring stage that held another app was taken over.
        intent.addFlags(flags);
        // Starting an activity from a non-activity context, such as the application context,
        // requires NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return OPEN_OK;
    }

    /**
     * Shows fragment page in the view containerId (input param) of activity and hides the other
     * pages shown there; the mini app's pages there that its page stack has dropped (e.g. the tabs
     * and pages a reload or reLaunch clears) are closed. A page already there under the same input
     * param pageid is shown again instead of a new one, unless it is such a dropped page: that one
     * is closed first, so its teardown (which unregisters its page id from the mini app's JS core)
     * is over before a new one opens under the same page id.
     */
    private int showInContainer(FragmentActivity activity, Class<?> page, GmuConfig config, String url, Bundle extra) {
        // A view missing under this id yields OPEN_NO_PAGE before the fragment manager is touched.
        int containerId = config.getInputParams().optInt("containerId");
        if (activity.findViewById(containerId) == null) {
            return OPEN_NO_PAGE;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // a page added just before (its add still pending) is hidden like the others
        fragmentManager.executePendingTransactions();
        // pageid becomes the fragment tag. Without it, every open adds a new fragment.
        String tag = config.getInputParams().optString("pageid", null);
        Fragment fragment = tag == null ? null : fragmentManager.findFragmentByTag(tag);
        if (fragment != null && isDroppedMiniAppPage(fragment)) {
            // Removed at once in its own transaction, so the loop below no longer lists it and the
            // new page is added only after its teardown.
            fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            fragment = null;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Only fragments in the same container are removed or hidden. Pages in other views of the
        // activity keep their state.
        for (Fragment shown : fragmentManager.getFragments()) {
            if (shown != fragment && shown.getId() == containerId && isDroppedMiniAppPage(shown)) {
                transaction.remove(shown);
            } else if (shown != fragment && shown.getId() == containerId && !shown.isHidden()) {
                transaction.hide(shown);
            }
        }
        if (fragment != null) {
            transaction.show(fragment);
        } else {
            try {
                // newInstance needs a public no-argument constructor. On failure the built
                // transaction is never committed, but a dropped page removed above stays removed.
                fragment = (Fragment) page.newInstance();
            } catch (Exception e) {
                return OPEN_NO_PAGE;
            }
            // The arguments are a new Bundle built from extra, so adding the config and url does
            // not change the caller's bundle.
            Bundle arguments = extra == null ? new Bundle() : new Bundle(extra);
            arguments.putString(KEY_GMU_CONFIG, config.toJSONString());
            arguments.putString(KEY_GMU_URL, url);
            fragment.setArguments(arguments);
            transaction.add(containerId, fragment, tag);
        }
        // Allowing state loss lets a route run even after the activity saved its state; such a
        // change is then not restored.
        transaction.commitAllowingStateLoss();
        // the page is in its page stack before a route asked for meanwhile (queued already) runs
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(fragmentManager::executePendingTransactions);
        return OPEN_OK;
    }

    /** Whether fragment is a mini app's page (argument lma_key) that the mini app's page stack has dropped. */
    private static boolean isDroppedMiniAppPage(Fragment fragment) {
        String miniAppKey = fragment.getArguments() == null ? null : fragment.getArguments().getString("lma_key");
        // getPage gives what the mini app's stack holds under this tag. Anything else, including
        // null, marks the fragment as dropped. A fragment without lma_key is never dropped.
        return miniAppKey != null
                && HybridCore.getInstance().getMiniAppPageManager(miniAppKey).getPage(fragment.getTag()) != fragment;
    }

    /** Opens GMU gmuName (a GMU here has one page, so pageId picks nothing). */
    public int openGmu(Context context, String gmuName, String pageId, JSONObject params, Bundle extra) {
        return openGmu(context, "gmu://" + gmuName, params, extra);
    }

    /** text with each ${key} replaced by the runtime config value AppConfig.getConfig(key) that is set. */
    public String replaceParamsForString(String text) {
        // Trace: "${host}/api" with host set to h gives "h/api", while an unset key leaves
        // "${missing}" as it was.
        Matcher matcher = Pattern.compile("\\$\\{([^}]+)\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = AppConfig.getConfig(matcher.group(1));
            // quoteReplacement keeps '$' and '\' in values from being read as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** The config of a gmu:// address (or bare GMU name), with the address's query as input params. */
    public GmuConfig parseGmuConfig(String gmuUrl) {
        return parseGmuConfig(null, gmuUrl, null);
    }

    /**
     * The config of GMU name (taken from url when name is null), its inputParams merged with the
     * query of url and then with params; null when there is no such GMU.
     */
    public GmuConfig parseGmuConfig(String name, String url, JSONObject params) {
        JSONObject inputParams = new JSONObject();
        if (url != null) {
            String lower = url.toLowerCase();
            // Web addresses are not split: the whole url, query included, becomes startPage.
            if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file://")) {
                if (name == null) {
                    name = "lightweb";
                }
                put(inputParams, "startPage", url);
            } else {
                Uri uri = Uri.parse(url.contains("://") ? url : "gmu://" + url);
                if (name == null) {
                    name = uri.getHost();
                }
                for (String key : uri.getQueryParameterNames()) {
                    // For a repeated key only the first value is kept, since getQueryParameter
                    // returns the first.
                    put(inputParams, key, uri.getQueryParameter(key));
                }
            }
        }
        JSONObject json = loadGmuConfig(name);
        if (json == null) {
            return null;
        }
        try {
            // Merge order is file defaults, then url query, then params, each overriding the one
            // before. For example, a default title A, query title=B and params {title: C} leave C.
            JSONObject merged = json.optJSONObject("inputParams") == null ? new JSONObject()
                    : new JSONObject(json.optJSONObject("inputParams").toString());
            copy(inputParams, merged);
            if (params != null) {
                copy(params, merged);
            }
            // json is loaded fresh for every call, so writing the merged inputParams into it
            // affects only this config.
            json.put("inputParams", merged);
        } catch (JSONException e) {
            return null;
        }
        return new GmuConfig(json);
    }

    /** The raw GMU config &lt;name&gt;.json, or null when there is none or it is not JSON. */
    public JSONObject loadGmuConfig(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String fileName = name + ".json";
        try {
            // A local copy is preferred. Without a local path or file, assets gmu/<name>.json is
            // read, and a missing asset ends in IOException and null.
            File local = AppConfig.QII_LOCAL_GMU_PATH == null ? null : new File(AppConfig.QII_LOCAL_GMU_PATH, fileName);
            InputStream in = local != null && local.isFile() ? new FileInputStream(local)
                    : HybridCore.getInstance().getContext().getAssets().open("gmu/" + fileName);
            return new JSONObject(GmuUtils.getString(in));
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Path of the GMU icon file &lt;name&gt;.png (assets gmu/icons/, copied by the splash). */
    public String getGMUIconDirectory(String name) {
        // The path is joined without a separator before "icons", so QII_LOCAL_GMU_PATH must end
        // with one.
        return AppConfig.QII_LOCAL_GMU_PATH + "icons" + File.separator + name + ".png";
    }

    /**
     * The callback a GMU's page hands its result to, kept under the GMU name: nothing in the app
     * keeps one, so there is none and pages use the callback they are given directly.
     */
    public Object getGMUCallback(String gmuName) {
        return null;
    }

    /** Told when GmuManager.init is done. */
    public interface InitFinishback {
        void initResult(boolean isSuccess);
    }

    private boolean mMiniappEnable = true;
    private IGMUGlobalJSBridge mGlobalJSBridge;
    private IPreviewUpdateManager mPreviewUpdateManager;
    private IOfflineUpdateManager mOfflineUpdateManager;
    private boolean mServicesLoaded = false;

    /**
     * Readies the GMU runtime: GMU configs are read from the app's files or assets when they are
     * asked for, so this only needs the framework running; callback gets whether it is.
     */
    public void init(InitFinishback callback) {
        if (callback != null) {
            // Success means only that initHybridFramework has run. The callback runs at once, on
            // the caller's thread.
            callback.initResult(HybridCore.getInstance() != null);
        }
    }

    public Context getContext() {
        return HybridCore.getInstance() == null ? null : HybridCore.getInstance().getContext();
    }

    /** Copies every property of from into to (no-op for a null from). */
    public void CopyProperties(JSONObject from, JSONObject to) {
        if (from == null || to == null) {
            return;
        }
        // If a put fails, the copy stops part way and keys already copied stay in place.
        try {
            copy(from, to);
        } catch (JSONException ignored) {
        }
    }

    /** The "miniapp" GMU config (server, keys, splash and accelerator settings), or null. */
    public JSONObject loadMiniAppGmuConfig() {
        return loadGmuConfig("miniapp");
    }

    /** Closes the pages of every mini app; no mini app is in front afterwards. */
    public void finishAllLMATask() {
        HybridCore core = HybridCore.getInstance();
        // Each stack clears its own pages. The key map keeps its entries, so the same stacks are
        // reused when the apps open again.
        for (PageManager pageManager : core.getMiniAppPageManagers().values()) {
            pageManager.clearAllPages();
        }
        core.exitXUIMode();
    }

    /** Opens the page in front again (a single-page mini app whose tabs changed). */
    public void restartOfflineGMU() {
        final Activity activity = HybridCore.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // recreate runs on the UI thread; runOnUiThread runs it at once when the
                    // caller is already there.
                    activity.recreate();
                }
            });
        }
    }

    /** Whether mini apps may be opened (LMASplashPage turns it on). */
    public void setMiniappEnable(boolean enable) {
        mMiniappEnable = enable;
    }

    public String getGMUVersion() {
        return ModuleVersion.version;
    }

    public static boolean isDisableDiffService() {
        return GmuOfflinePackManager.isDisableDiffService();
    }

    /** The framework's HTTP client. */
    public IGMUHttpAdapter getGMUHttpAdapter() {
        return GMUDefaultHttpAdapter.getInstance();
    }

    /** The host's global JS bridge (registered for java.util.ServiceLoader), or null. */
    public IGMUGlobalJSBridge getGMUGlobalJSBridge() {
        loadServices();
        return mGlobalJSBridge;
    }

    /** The preview package manager of a debug module (ServiceLoader), or null. */
    public IPreviewUpdateManager getPreviewUpdateManager() {
        loadServices();
        return mPreviewUpdateManager;
    }

    /** The offline package manager of the update module (ServiceLoader), or null. */
    public IOfflineUpdateManager getOfflineUpdateManager() {
        loadServices();
        return mOfflineUpdateManager;
    }

    private synchronized void loadServices() {
        // The lookup happens once. A null result is cached too, so a service that is not found the
        // first time is never looked up again.
        if (mServicesLoaded) {
            return;
        }
        mServicesLoaded = true;
        mGlobalJSBridge = first(IGMUGlobalJSBridge.class);
        mPreviewUpdateManager = first(IPreviewUpdateManager.class);
        mOfflineUpdateManager = first(IOfflineUpdateManager.class);
    }

    /** The first implementation of service registered for java.util.ServiceLoader, or null. */
    static <T> T first(Class<T> service) {
        Iterator<T> iterator = ServiceLoader.load(service).iterator();
        // Only the first provider found is created and returned. Any further ones are ignored.
        return iterator.hasNext() ? iterator.next() : null;
    }

    /** The tabs of the app's main tab host (GMU "main"): [{title, icon, page, needLogin}]. */
    public JSONArray getMainMenus() {
        GmuConfig main = parseGmuConfig("main");
        // A missing main.json gives an empty array instead of null.
        return main == null ? new JSONArray() : main.getMainMenus();
    }

    /** Whether the app runs a preview (debug) package; nothing in the app turns it on. */
    public boolean getPreviewStatus() {
        return false;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys already in to are overwritten.
            to.put(key, from.get(key));
        }
    }
}
