/*
 * Connects JavaScript calls to the scanning pages and to QR image generation. scan turns the JS
 * options into a parameter object and opens either the embedded barcode page or, after a camera
 * permission check, the full-screen page, registering this object as the result callback first.
 * Scan results return through scanResultCallback and the static sendQRCodeResult. gen encodes text
 * into a PNG QR code and returns it as Base64. Every reply to JS goes through the one static
 * mPluginCallback, so setPluginCallback must run first, and the last instance to set it serves all
 * instances.
 */
package com.wellebex.scanninggmu.JSAPI;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.scanninggmu.IScanningGMUCallback;
import com.wellebex.scanninggmu.ScanningGMUActivity;
import com.wellebex.scanninggmu.fullscreenmode.view.FullScreenScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述: gmu js API
 */
public class LightJSAPI implements IScanningGMUCallback {

  public static String JSON_KEY_START_FROM_JS = "start_from_js";
  /**
   * Shared by every instance; while null, gen and sendQRCodeResult send nothing.
   */
  private static IPluginCallback mPluginCallback = null;

  public void setPluginCallback(IPluginCallback pluginCallback) {
    LightJSAPI.mPluginCallback = pluginCallback;
  }

  /**
   * 启动扫码界面
   *
   * @param jsonStr 扫码参数
   */
  public void scan(JSONObject jsonStr) {
    try {
      // Final so the anonymous permission callback below can still read it after scan returns.
      final JSONObject inputParams = new JSONObject();
      JSONObject options = new JSONObject();
      options.put("show", "false");
      inputParams.put("navigationbar", options);

      inputParams.put(JSON_KEY_START_FROM_JS, "true");
      // With no options the embedded page opens with only the defaults above, skipping all
      // validation.
      if(jsonStr == null){
        ScanningGMUActivity.setScanningResultCallback(this);
        GmuManager.getInstance()
                .openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://barcode",
                        inputParams, null);
        return;
      }
      boolean isFullScreenMode = jsonStr.optBoolean("isFullScreen", false);

      if (!isFullScreenMode) {
        boolean isShowTitleBar = jsonStr.optBoolean("navigationbarisShow", false);
        inputParams.put("navigationbarisShow", isShowTitleBar);

        String title = jsonStr.optString("title", "");
        if (!TextUtils.isEmpty(title)) {
          inputParams.put("title", title);
        }

        // optDouble yields NaN for a missing or non-numeric value. NaN fails every comparison on
        // the next check, so it passes and is then dropped by the isNaN guards. For example,
        // {"sideLength":0.5} forwards only sideLength.
        double sideLength = jsonStr.optDouble("sideLength");
        double offsetX = jsonStr.optDouble("offsetX");
        double offsetY = jsonStr.optDouble("offsetY");

        // Each present value must lie in [0,1], and sideLength must also be above 0. For example,
        // offsetX 1.2 or sideLength 0 fails with 10002 and no page opens.
        if (sideLength <= 0 || offsetY < 0 || offsetX < 0 || sideLength > 1 || offsetY > 1 || offsetX > 1) {
          mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:Invalid parameter");
          return;
        }
        if (!Double.isNaN(sideLength)) {
          inputParams.put("sideLength", sideLength);
        }
        if (!Double.isNaN(offsetX)) {
          inputParams.put("offsetX", offsetX);
        }
        if (!Double.isNaN(offsetY)) {
          inputParams.put("offsetY", offsetY);
        }
        // Only "qrcode" or "barcode" is forwarded; a missing or other type becomes "qrcode".
        boolean isContainNoRightTypeToJson;
        {
          String type = jsonStr.optString("type", "");
          if (TextUtils.isEmpty(type) || (!"qrcode".equals(type) && !"barcode".equals(type))) {
            isContainNoRightTypeToJson = false;
          } else {
            isContainNoRightTypeToJson = true;
          }
        }

        if (isContainNoRightTypeToJson) {
          inputParams.put("type", jsonStr.optString("type", ""));
        } else {
          inputParams.put("type", "qrcode");
        }
        // Registered before opening so the page has somewhere to deliver its result.
        ScanningGMUActivity.setScanningResultCallback(this);
        GmuManager
                .getInstance()
                .openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://barcode",
                        inputParams, null);
        return;
      }

      {
        // 是全屏扫码的话
        // the page's options (scanTip, isShowTorch, torchOpenTips, ...) go to the full-screen page as they are
        for (Iterator<String> keys = jsonStr.keys(); keys.hasNext(); ) {
          String key = keys.next();
          inputParams.put(key, jsonStr.get(key));
        }
        boolean isContainRightTypeToJson;

        {
          String type = jsonStr.optString("type", "");
          if (!TextUtils.isEmpty(type) && ("qrcode".equals(type) || "barcode".equals(type))) {
            isContainRightTypeToJson = true;
          } else {
            isContainRightTypeToJson = false;
          }
        }

        // The full-screen page reads the type under scanType rather than type.
        if (isContainRightTypeToJson) {
          String type = jsonStr.optString("type", "");
          inputParams.put("scanType", type);
        } else {
          inputParams.put("scanType", "qrcode");
        }
      }

      // Registered before the permission check so a page opened later from the permission callback
      // still reports back.
      FullScreenScanActivity.setScanningResultCallback(this);
      PackageManager pm = HybridCore.getInstance().getContext().getPackageManager();
      boolean permission = (PackageManager.PERMISSION_GRANTED ==
              pm.checkPermission("android.permission.CAMERA", HybridCore.getInstance().getContext().getPackageName()));
      if (!permission) {
        String[] permissionStr = {Manifest.permission.CAMERA,};
        FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        // On success the full-screen page opens; on denial only a toast is shown and JS gets no
        // reply.
        PermissionsHelper.checkPermission(activity, permissionStr, new PermissionCallBack() {
          @Override
          public void onSucessed(Bundle bundle) {
            GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://fullscreenbarcode", inputParams, null);
          }

          @Override
          public void onFailed(Bundle bundle) {
            Toast.makeText(HybridCore.getInstance().getCurrentActivity(), "获取相机权限失败,退出扫码组件!", Toast.LENGTH_LONG).show();
          }
        });
      } else {
        GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://fullscreenbarcode", inputParams, null);
      }


    } catch (JSONException e) {
      // JSON errors are only logged; JS receives no reply.
      e.printStackTrace();
    }
  }


  /**
   * 生成二维码并返回base64
   *
   * @param objStr 生成参数
   */
  public void gen(JSONObject objStr) {
    // A missing desc is reported as 10001; it is checked before trimming, so whitespace is handled
    // below as 10002.
    if (objStr == null || !objStr.has("desc")) {
      if (mPluginCallback != null) {
        mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[desc]");
      }
      return;
    }
    try {

      String desc = objStr.optString("desc").trim();
      String sizeParam = objStr.optString("size").trim();
      int size = 0;

      if (TextUtils.isEmpty(desc)) {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:" + "[desc]不能为空或者是空格!");
        }
        return;
      }
      // If size is absent, optString gives "" and the default of 300 is used. If size is present
      // but empty or "0", it fails with 10002.
      if (TextUtils.isEmpty(sizeParam) || "0".equals(sizeParam)) {
        if (objStr.has("size")) {
          if (mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:size须为字符串或整数类型的数字");
          }
          return;
        }
        size = 300;
      } else {
        // isNumeric accepts only digits, so "-5" and "12.5" fail while "00" passes.
        boolean isNumberResult = isNumeric(sizeParam);
        if (!isNumberResult) {
          if (mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:" + "size须为字符串或整数类型的数字");
          }
          return;
        }
        // A value beyond the int range throws NumberFormatException, which the outer catch reports
        // as 10004.
        size = Integer.valueOf(sizeParam);
      }

      // UTF-8 lets non-ASCII text be encoded.
      Map<EncodeHintType, String> hints = new HashMap<>(10);
      hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

      BitMatrix bitMatrix = new QRCodeWriter().encode(desc, BarcodeFormat.QR_CODE,
              size, size, hints);
      // Row-major, with opaque black for set modules and opaque white otherwise. For size 300
      // there are 90000 entries, and the module at x=2, y=1 lands at index 1*300+2=302.
      int[] pixels = new int[size * size];
      for (int y = 0; y < size; y++) {
        for (int x = 0; x < size; x++) {
          if (bitMatrix.get(x, y)) {
            pixels[y * size + x] = 0xff000000;
          } else {
            pixels[y * size + x] = 0xffffffff;
          }
        }
      }
      Bitmap bitmap = Bitmap.createBitmap(size, size,
              Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
      byte[] bytes = baos.toByteArray();
      // NO_WRAP keeps the Base64 on one line with no newlines inside the JSON value.
      String s = new String(android.util.Base64.encode(bytes, android.util.Base64.NO_WRAP));
      JSONObject object = new JSONObject();
      object.put("result", s);
      if (mPluginCallback != null) {
        mPluginCallback.sendSuccessInfoJavascript(object);
      }
    } catch (Exception e) {
      if (mPluginCallback != null) {
        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
      }
      e.printStackTrace();
    }
  }

  /**
   * 将扫码结果回传给 JS
   *
   * @param sResult 扫码结果
   */
  public static void sendQRCodeResult(String sResult) {
    // Without a registered callback the result is dropped silently.
    if (mPluginCallback == null) {
      return;
    }
    try {
      JSONObject o = new JSONObject();
      o.put("result", sResult);
      mPluginCallback.sendSuccessInfoJavascript(o);
    } catch (Exception e) {
      e.printStackTrace();
      mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
    }
  }

  @Override
  public void scanResultCallback(String result) {
    sendQRCodeResult(result);
  }

  /**
   * 判断字符串是否为数字
   */
  public static boolean isNumeric(String sStr) {
    // Scans from the last character backwards and stops at the first non-digit. An empty string
    // returns true, so callers must reject empty input first, as gen does.
    int i = sStr.length();
    while (--i >= 0) {
      if (!Character.isDigit(sStr.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}
