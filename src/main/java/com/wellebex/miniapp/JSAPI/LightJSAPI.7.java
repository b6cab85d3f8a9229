package com.wellebex.miniapp.JSAPI;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.IGMUGlobalJSBridge;
import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.miniapp.HSMultiProcessJSAPI;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMANavBarLayout;
import com.wellebex.miniapp.network.LMAUpdateManager;
import com.wellebex.plugin.HSJSCallbackManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {

  private final MyHandler myHandler = new MyHandler();
  private static IPluginCallback mPluginCallback;

  /**
   * Maps each search result to the JS shape: mpKey becomes id and showName becomes name, with icon
   * and introduction copied. A missing "data" or "list" reports 10004 with a different message,
   * and a null list still succeeds with an empty list plus the server count.
   */
  private void searchMini(String miniName, JSONObject param) {

    LMAUpdateManager.getInstance().searchMiniListForKeyWord(miniName, param, new IGMUServiceCallback() {
      @Override
      public void onResult(JSONObject data) {
        JSONArray jsonArray = null;
        try {
          if (data != null && data.has("data")) {
            data = data.optJSONObject("data");
            if (data != null && data.has("list")) {
              jsonArray = data.optJSONArray("list");

              JSONArray tempArray = new JSONArray();
              JSONObject jsonObject;

              JSONObject tempData = new JSONObject();
              if (jsonArray != null) {
                int size = jsonArray.length();
                JSONObject obj;
                for (int i = 0; i < size; i++) {
                  obj = jsonArray.getJSONObject(i);
                  jsonObject = new JSONObject();
                  jsonObject.put("id", obj.optString("mpKey"));
                  jsonObject.put("name", obj.optString("showName"));
                  jsonObject.put("icon", obj.optString("icon"));
                  jsonObject.put("introduction", obj.optString("introduction"));
                  tempArray.put(jsonObject);
                }
              }

              // optInt gives 0 when the response has no count, so the reported count can differ
              // from the list length.
              tempData.put("count", data.optInt("count"));
              tempData.put("list", tempArray);
              if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(tempData);
              }
            } else {
              if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript((JSONObject) null, "10004", "API内部错误:searchMiniprogram--list解析失败");
              }
            }
          } else {
            if (mPluginCallback != null) {
              mPluginCallback.sendFailInfoJavascript((JSONObject) null, "10004", "API内部错误:searchMiniprogram--data解析失败");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          if (mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript((JSONObject) null, "10004", "API内部错误:" + e.getMessage());
          }
        }
      }
    });
  }
  /**
   * 小程序登录,请求授权用户登录
   *
   * @param param 接口入参
   */
  public void login(JSONObject param) {
    // The bridge id travels as "lmabridgeid" but the login handler receives it as "appId", so it
    // is moved before dispatch.
    String tempBridgeId = param.optString("lmabridgeid");
    param.remove("lmabridgeid");
    try {
      param.put("appId", tempBridgeId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (HybridCore.getInstance().isMiniAppMode()) {
      // The callback key is this instance's hash code, so overlapping calls on the same LightJSAPI
      // share one registered callback, and the later registration may replace the earlier one.
      String key = hashCode() + "";
      LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(key, new IGMUGlobalJSCallback() {
        @Override
        public void onResult(JSONObject data) {
          if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(data, true);
          }
        }
      });
      try {
        // getBridge is dereferenced directly, so an unknown bridge id throws instead of reporting
        // 10004; a RemoteException is only printed and the JS side gets no reply.
        HSMultiProcessJSAPI jsapi = LMAJSCoreManager.getInstance().getBridge(tempBridgeId)
            .getMultiProcessJSAPI();
        if (jsapi != null && jsapi.globaljsisRegisterd("wx.login")) {
          jsapi.globaljsExecute("wx.login", param.toString(), false, key);
        } else {
          if (mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供小程序登录功能");
          }
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    } else {
      IGMUGlobalJSBridge mGlobalJSBridgeInstance = GmuManager.getInstance().getGMUGlobalJSBridge();
      if (mGlobalJSBridgeInstance != null && mGlobalJSBridgeInstance.isRegistered("wx.login")) {
        mGlobalJSBridgeInstance.execute("wx.login",
            param,
            false,
            new IGMUGlobalJSCallback() {
              @Override
              public void onResult(JSONObject data) {
                if (mPluginCallback != null) {
                  // In-process results have the injected appId removed before reaching JS; the
                  // multi-process path above passes data through unchanged.
                  data.remove("appId");
                  mPluginCallback.sendSuccessInfoJavascript(data, true);
                }
              }
            });
      } else {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供小程序登录功能");
        }
      }
    }
  }
  /**
   * 校验用户当前session_key是否有效
   *
   * @param param 接口入参
   */
  public void checkSession(JSONObject param) {
    String tempBridgeId = param.optString("lmabridgeid");
    param.remove("lmabridgeid");
    try {
      param.put("appId", tempBridgeId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (HybridCore.getInstance().isMiniAppMode()) {
      String key = hashCode() + "";
      LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(key, new IGMUGlobalJSCallback() {
        @Override
        public void onResult(JSONObject data) {
          if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(data, true);
          }
        }
      });
      try {
        HSMultiProcessJSAPI jsapi = LMAJSCoreManager.getInstance().getBridge(tempBridgeId)
            .getMultiProcessJSAPI();
        if (jsapi != null && jsapi.globaljsisRegisterd("wx.checkSession")) {
          jsapi.globaljsExecute("wx.checkSession", param.toString(), false, key);
        } else {
          if (mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供校验会话功能");
          }
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    } else {
      IGMUGlobalJSBridge mGlobalJSBridgeInstance = GmuManager.getInstance().getGMUGlobalJSBridge();
      if (mGlobalJSBridgeInstance != null && mGlobalJSBridgeInstance.isRegistered("wx.checkSession")) {
        mGlobalJSBridgeInstance.execute("wx.checkSession",
            param,
            false,
            new IGMUGlobalJSCallback() {
              @Override
              public void onResult(JSONObject data) {
                if (mPluginCallback != null) {
                  data.remove("appId");
                  mPluginCallback.sendSuccessInfoJavascript(data, true);
                }
              }
            });
      } else {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供校验会话功能");
        }
      }
    }
  }
  /**
   * 获取用户敏感信息
   *
   * @param param 接口入参
   */
  public void getSensitiveInfo(JSONObject param) {
    // A missing scope or a JSON null gives 10001, a non-string gives 10002, and an empty string
    // gives 10002 as well.
    Object scope = param.opt("scope");
    if (scope == null || param.isNull("scope")) {
      // 参数为空
      if (mPluginCallback != null) {
        mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[scope]");
      }
      return;
    } else if (!(scope instanceof String)) {
      if (mPluginCallback != null) {
        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[scope]");
      }
      return;
    } else if (TextUtils.isEmpty((String) scope)) {
      if (mPluginCallback != null) {
        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[scope]");
      }
      return;
    }
    String tempBridgeId = param.optString("lmabridgeid");
    param.remove("lmabridgeid");
    try {
      param.put("appId", tempBridgeId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (HybridCore.getInstance().isMiniAppMode()) {
      String key = hashCode() + "";
      LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(key, new IGMUGlobalJSCallback() {
        @Override
        public void onResult(JSONObject data) {
          if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(data, true);
          }
        }
      });
      try {
        HSMultiProcessJSAPI jsapi = LMAJSCoreManager.getInstance().getBridge(tempBridgeId)
            .getMultiProcessJSAPI();
        // When the multi-process API is null this path sends no reply, unlike login and
        // checkSession, which report 10004.
        if (jsapi != null) {
          if (jsapi.globaljsisRegisterd("wx.getSensitiveInfo")) {
            jsapi.globaljsExecute("wx.getSensitiveInfo", param.toString(), false, key);
          } else {
            if (mPluginCallback != null) {
              mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供获取敏感信息功能");
            }
          }
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    } else {
      IGMUGlobalJSBridge mGlobalJSBridgeInstance = GmuManager.getInstance().getGMUGlobalJSBridge();
      if (mGlobalJSBridgeInstance != null && mGlobalJSBridgeInstance.isRegistered("wx.getSensitiveInfo")) {
        mGlobalJSBridgeInstance.execute("wx.getSensitiveInfo",
            param,
            false,
            new IGMUGlobalJSCallback() {
              @Override
              public void onResult(JSONObject data) {
                if (mPluginCallback != null) {
                  data.remove("appId");
                  // Unlike login and checkSession, this path sends success with false as the
                  // second argument.
                  mPluginCallback.sendSuccessInfoJavascript(data, false);
                }
              }
            });
      } else {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供获取敏感信息功能");
        }
      }
    }
  }

  /**
   * 退出小程序
   *
   * @param param 接口入参
   */
  public void exitMiniProgram(JSONObject param) {

    // Outside mini-app mode the call returns without sending any success or failure to JS.
    if (!HybridCore.getInstance().isMiniAppMode()) {
      //退出小程序，必须在小程序模式下才可用
      return;
    }
    String appId = HybridCore.getInstance().getCurretnXUIKey();
    String extradata = null;

    if (param.has("extraData")) {
      Object temp = param.opt("extraData");
      JSONObject json = null;
      // Only an object extraData is kept; strings, arrays and null are ignored, so nothing is
      // stored.
      if (temp instanceof JSONObject) {
        json = (JSONObject) temp;
      }
      if (json != null && json != JSONObject.NULL) {//赋值extradata
        extradata = json.toString();
      }
    }
    // extraData goes into multi-process storage under "exitMiniInfo" before the mini app closes,
    // so it is written before the page that owns it is torn down.
    if (!TextUtils.isEmpty(extradata)) {
      //将extraData保存在多进程数据中
      MultiProcessDataHelper.getInstance().set("exitMiniInfo",
          extradata);
    }
    PageManager currentPageManager = HybridCore.getInstance().getMiniAppPageManager(appId);
    if (currentPageManager != null) {
      FragmentActivity currentActivity = currentPageManager.getCurrentActivity();
      if (currentActivity instanceof ILMASplashPage) {
        ((ILMASplashPage) currentActivity).closeCurrentMiniapp();
      } else if (currentActivity instanceof LMAActivity) {
        ((LMAActivity) currentActivity).closeCurrentMiniapp();
      }
    }
    // Success is sent even when no page manager or matching activity was found and nothing was
    // closed.
    if (mPluginCallback != null) {
      mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
    }
  }

  /**
   * 添加导航条按钮
   *
   * @param param 接口入参
   *              .lmaPageid string
   *              .title string
   *              .icon string
   *              .position string
   */
  public void addNavigationBarButton(JSONObject param) {
    if (param != null) {

      if (!param.has("icon") && !param.has("title")) {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[title或者icon不能同时为空]");
        }
        return;
      }
      String lmaPageid = param.has("lmaPageid") ? param.optString("lmaPageid") : null;
      String title = param.has("title") ? JOSNUtil.toString(param, "title") : "";
      if (!TextUtils.isEmpty(title)) {
        title = title.trim();
      }
      String iconBase64 = "";
      if (param.has("icon")) {
        iconBase64 = JOSNUtil.toString(param, "icon");
        if (!TextUtils.isEmpty(iconBase64)) {
          iconBase64 = iconBase64.trim();
        }
      }
      // Presence of the keys was checked above, but both may still be blank after trimming, so the
      // same 10001 failure is repeated here on the actual values.
      if (TextUtils.isEmpty(title) && TextUtils.isEmpty(iconBase64)) {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[title或者icon不能同时为空]");
        }
        return;
      }

      boolean isRightTag = true;
      // icon 可以是 http(s) 地址、base64:// 格式或 gmu 图标目录中的图标名
      Bitmap bitmap;
      if (iconBase64.startsWith("http:") || iconBase64.startsWith("https://")) {
        bitmap = ImageTool.getImageFromUrl(iconBase64);
        iconBase64 = "base64://" + ImageTool.bitmapToBase64(bitmap);
      } else if (iconBase64.startsWith("base64://")) {
        bitmap = ImageTool.base64ToBitmap(iconBase64.substring("base64://".length()));
      } else {
        FragmentActivity currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        bitmap = ImageTool.getImageFromGmuIconFolder(currentActivity, iconBase64);
        iconBase64 = "base64://" + ImageTool.bitmapToBase64(bitmap);
      }
      // A button needs text or a loaded image; with an empty title and no bitmap there is nothing
      // to show, so this reports 10003 instead of adding an empty button.
      if (TextUtils.isEmpty(title) && (bitmap == null)) {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据:");
        }
        return;
      }
      // Any position other than a case-insensitive "left", including a missing one, yields a right
      // button. The callback is stored under a fixed key per side, so a later call for the same
      // side replaces the earlier callback, and the click listeners look it up at click time
      // rather than capturing mPluginCallback.
      if (param.has("position") && "left".equalsIgnoreCase(param.optString("position"))) {
        isRightTag = false;
        HSJSCallbackManager.getInstance().storeJSCallback("addLeftId", "addNavigationBarButton", null, mPluginCallback);
      } else {
        HSJSCallbackManager.getInstance().storeJSCallback("addRightId", "addNavigationBarButton", null, mPluginCallback);
      }
      // These final copies let the posted Runnable read the values computed above; the work is
      // posted to myHandler because it touches navigation bar views.
      final String tempPageId = lmaPageid;
      final String finalIconBase64Temp = iconBase64;
      final String finalTitleTemp = title;
      final boolean finalIsRightTag = isRightTag;
      final Bitmap finalBitmap = bitmap;
      myHandler.post(new Runnable() {
        @Override
        public void run() {
          PageManager manager;
          if (HybridCore.getInstance().isMiniAppMode()) {
            // The bridge id is read at run time from param, which is still the caller's object; an
            // empty id falls back to the default page manager.
            final String tempBridgeId = param.optString("lmabridgeid");
            if (!TextUtils.isEmpty(tempBridgeId)) {
              manager = HybridCore.getInstance().getMiniAppPageManager(tempBridgeId);
            } else {
              manager = HybridCore.getInstance().getPageManager();
            }
          } else {
            manager = HybridCore.getInstance().getPageManager();
          }
          Object page;
          // Without lmaPageid the button goes to whatever page is current when the Runnable runs,
          // not when the call was made.
          if (!TextUtils.isEmpty(tempPageId)) {
            page = manager.getPage(tempPageId);
          } else {
            page = manager.getCurrentPage();
          }

          JSONObject data = new JSONObject();
          try {
            data.putOpt("navigationBar_btn_icon", finalIconBase64Temp);
            data.putOpt("navigationBar_btn_text", finalTitleTemp);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // Fragment pages get buttons only in mini-app mode; outside it this branch does nothing
          // and no failure is reported.
          if (page instanceof LMAFragment) { // fragment模式
            FragmentActivity activity = manager.getContainerActivity(page);
            if (HybridCore.getInstance().isMiniAppMode()) {
              if (finalIsRightTag) {
                // This cast happens before the ILMAPage check below, so the check only guards the
                // save and the button setup, not the listener registration.
                ILMAPage lmapage = (ILMAPage) activity;
                lmapage.getNavigationBar().setRightListener(new LMANavBarLayout.RightBtnClcikListener() {
                  @Override
                  public void onClick(View view) {
                    IPluginCallback mCallback = HSJSCallbackManager.getInstance().getJSCallback("addRightId", "addNavigationBarButton");
                    if (mCallback != null) {
                      mCallback.sendSuccessInfoJavascript((JSONObject) null, true);
                    }
                  }
                });
                // 右侧按钮区域不可见时才添加按钮
                if (activity instanceof ILMAPage) {
                  // The right button is saved to config and drawn only while the right layout is
                  // not visible; if it is already visible, only the click listener is replaced.
                  if (lmapage.getNavBarControlView().getRightLayout().getVisibility() != View.VISIBLE) {
                    ((LMAFragment) page).save2MiniAppConfig(
                        "navigationBar_right_item",
                        data);
                    lmapage.getNavigationBar().setNavBarBtn("right",
                        finalTitleTemp,
                        finalBitmap);
                  }
                }

              } else {
                ILMAPage lmapage = (ILMAPage) activity;
                lmapage.getNavigationBar()
                    .setLeftListener(new LMANavBarLayout.LeftBtnClcikListener() {
                      @Override
                      public void onClick(View view) {
                        IPluginCallback mCallback = HSJSCallbackManager.getInstance().getJSCallback("addLeftId", "addNavigationBarButton");
                        if (mCallback != null) {
                          mCallback.sendSuccessInfoJavascript((JSONObject) null, true);
                        }
                      }
                    });
                LMANavBarLayout navigationBar = lmapage.getNavigationBar();
                ((LMAFragment) page).save2MiniAppConfig(
                    "navigationBar_left_item",
                    data);
                if (activity instanceof ILMAPage) {
                  navigationBar.setNavBarBtn("left",
                      finalTitleTemp,
                      finalBitmap);
                }


              }
            }


          } else if (page instanceof LMAActivity) {
            LMAActivity lmaActivity = (LMAActivity) page;
            if (finalIsRightTag) {
              lmaActivity.getNavigationBar()
                  .setRightListener(new LMANavBarLayout.RightBtnClcikListener() {
                    @Override
                    public void onClick(View view) {
                      IPluginCallback mCallback = HSJSCallbackManager.getInstance().getJSCallback("addRightId", "addNavigationBarButton");
                      if (mCallback != null) {
                        mCallback.sendSuccessInfoJavascript((JSONObject) null, true);
                      }

                    }
                  });
              if (lmaActivity.getNavBarControlView().getRightLayout().getVisibility() != View.VISIBLE) {
                // 右侧按钮区域不可见时才添加按钮
                lmaActivity.save2MiniAppConfig(
                    "navigationBar_right_item",
                    data);
                lmaActivity.getNavigationBar()
                    .setNavBarBtn("right", finalTitleTemp, finalBitmap);
              }

            } else {
              lmaActivity.getNavigationBar()
                  .setLeftListener(new LMANavBarLayout.LeftBtnClcikListener() {
                    @Override
                    public void onClick(View view) {
                      IPluginCallback mCallback = HSJSCallbackManager.getInstance().getJSCallback("addLeftId", "addNavigationBarButton");
                      if (mCallback != null) {
                        mCallback.sendSuccessInfoJavascript((JSONObject) null, true);
                      }

                    }
                  });
              lmaActivity.save2MiniAppConfig(
                  "navigationBar_left_item",
                  data);
              lmaActivity.getNavigationBar()
                  .setNavBarBtn("left", finalTitleTemp, finalBitmap);

            }


          }

        }
      });


    }
  }

}
