package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.HSMultiProcessJSAPI;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.LMAInfo;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMAWebPlugin;
import com.wellebex.miniapp.aidlserver.MultiProcessService;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: mini app "demo" in front. Its pages' JS-API calls go through the page bridge
 * (LMAWebPlugin.exec / execSync) as the page's JS makes them; the answers are the scripts the
 * native side runs in the app's JS core (which only records them here).
 */
public final class MiniApi {

    public static final String KEY = "demo";

    final LMAInfo info = new LMAInfo();
    final LMAWebPlugin bridge;
    final List<String> scripts = new CopyOnWriteArrayList<String>();
    private int calls = 0;

    private MiniApi() throws Exception {
        info.setId(KEY);
        ILMAJSBridge core = (ILMAJSBridge) Proxy.newProxyInstance(ILMAJSBridge.class.getClassLoader(),
                new Class[]{ILMAJSBridge.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if ("executeScript".equals(method.getName())) {
                            scripts.add((String) args[0]);
                        } else if ("getAppInfo".equals(method.getName())) {
                            return info;
                        } else if ("getMultiProcessJSAPI".equals(method.getName())) {
                            // the host's side, as the JS core binds it
                            return HSMultiProcessJSAPI.Stub.asInterface(
                                    Robolectric.buildService(MultiProcessService.class).create().get().onBind(null));
                        }
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        HashMap<String, ILMAJSBridge> cores = new HashMap<String, ILMAJSBridge>();
        cores.put(KEY, core);
        Field f = LMAJSCoreManager.class.getDeclaredField("mBridgeList");
        f.setAccessible(true);
        f.set(LMAJSCoreManager.getInstance(), cores);
        bridge = new LMAWebPlugin(info, new HashMap<>());
    }

    public static MiniApi start() throws Exception {
        HybridCore.getInstance().enterXUIMode(KEY);
        return new MiniApi();
    }

    /** Runs action with JSON args from page pageId; the callback id its answer will name. */
    String exec(String action, String args, String pageId) {
        String id = "cb" + (++calls);
        bridge.exec(action, id, args, pageId);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The last answer to callback id, or null. */
    JSONObject answer(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String prefix = "LightJSBridge.callbackFromNative('" + id + "',";
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String script = scripts.get(i);
            if (script.startsWith(prefix)) {
                return new JSONObject(script.substring(prefix.length(), script.lastIndexOf(',')));
            }
        }
        return null;
    }

    /** exec and the answer that came at once. */
    JSONObject call(String action, String args) throws Exception {
        JSONObject answer = answer(exec(action, args, "page1"));
        assertNotNull(action + " gave no answer", answer);
        return answer;
    }

    /** The answer to id once it comes from another thread, waiting at most 20 s. */
    JSONObject await(final String id) throws Exception {
        JsPage.until(() -> answer(id) != null);
        return answer(id);
    }

    /** Opens a page of the mini app (pages join the app's page stack by the extra lma_key). */
    static PageBaseActivity openPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageBaseActivity.class).putExtra("lma_key", KEY);
        return Robolectric.buildActivity(PageBaseActivity.class, intent).setup().get();
    }

    /** A synchronous call (execSync) and its answer. */
    JSONObject sync(String action, String args) throws Exception {
        return new JSONObject(bridge.execSync(action, args, "page1"));
    }

    static String code(JSONObject answer) throws Exception {
        return answer.getJSONObject("info").getString("error_code");
    }
}
