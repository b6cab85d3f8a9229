/*
 * Connects OCR requests from a hybrid page to a native recognition engine for ID cards and bank
 * cards, and returns the results to JavaScript through a plugin callback. Each public entry point
 * stores the page parameters in a static field and hooks the current PageBaseActivity's activity
 * results. It then either asks for storage permission and opens the gallery picker, or asks for
 * storage and camera permission and launches a scanning activity configured by an EngineConfig. A
 * picked image comes back through handleOnActivityResult, which runs recognition on a worker
 * thread and posts a Message to the handler. The handler turns the recognised fields into JSON
 * text for sendResult, which adds optional base64 images and saved file paths before calling the
 * plugin callback.
 */
package com.wellebex.native_ocr.JSAPI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.evrozo.android.activity.CameraActivity;
import com.evrozo.android.activity.WCameraActivity;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The callback and the page parameters are static and shared by every instance, while ocrType, the
 * dialog and the handler belong to one instance. A gallery pick must therefore be finished by the
 * same instance that started it, which the IActivityEvent listener ensures by calling
 * this.handleOnActivityResult.
 */
public class LightJSAPI implements IOCRCallback {
   /**
    * Set by setPluginCallback. While it is null, sendResult and the handler's failure branch
    * deliver nothing.
    */
   private static IPluginCallback mPluginCallback;
   /**
    * Parameters of the most recent entry call. All four entry points overwrite this field, and it
    * is read later by the permission success callbacks (showModeChange) and by sendResult
    * (screenshot).
    */
   private static JSONObject params;
   private Dialog mProgressDialog;
   /**
    * Holds "idcard" or "bankcard" and is assigned only on the photo path. Both the worker thread
    * and the handler read it to choose the engine and the JSON shape.
    */
   private String ocrType;
   /**
    * Request code passed to startActivityForResult by openPhoto and checked in
    * handleOnActivityResult.
    */
   public static final int ACTIVITY_RESULT_SELECT_PHOTO_SUCCESS = 1006;
   /**
    * Value of Message.what for a completed recognition. The worker assigns the literal 1007, which
    * equals this constant.
    */
   public static final int PHOTO_OCR_RESULT_SUCCESS = 1007;

   /**
    * Gathers only the storage permissions that are not yet granted, then asks PermissionsHelper
    * for them. On success it opens the gallery through openPhoto, and on failure it shows an
    * alert. The comparison with -1 matches PackageManager.PERMISSION_DENIED. For example, if read
    * is granted and write is denied, the array holds only the write permission.
    */
   private void checkPermission(final Activity currentActivity) {
      String[] permissionManifest = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
      List mPermissionList = new ArrayList();

      for (int i = 0; i < permissionManifest.length; ++i) {
         int value = ContextCompat.checkSelfPermission(currentActivity, permissionManifest[i]);
         if (value == -1) {
            mPermissionList.add(permissionManifest[i]);
         }
      }

      String[] arrPermission = new String[mPermissionList.size()];

      for (int i = 0; i < mPermissionList.size(); ++i) {
         arrPermission[i] = (String)mPermissionList.get(i);
      }

      // An exception thrown during the request is printed and swallowed, so the page receives no
      // callback in that case.
      try {
         PermissionsHelper.checkPermission(currentActivity, arrPermission, new PermissionCallBack() {
            // The failure path only shows a one-button alert that dismisses itself. No failure is
            // sent to the JavaScript side.
            public void onFailed(Bundle bundle) {
               AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);
               dialog.setTitle("提示");
               dialog.setMessage("需要开启存储权限，才能使用该功能");
               dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialogInterface, int i) {
                     dialogInterface.dismiss();
                  }
               });
               dialog.create().show();
            }

            public void onSucessed(Bundle bundle) {
               LightJSAPI.this.openPhoto(currentActivity);
            }
         });
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Uses the same permission collection as checkPermission with CAMERA added. On success it
    * starts the engine and opens WCameraActivity in SCAN mode for TIDCARD2, with the
    * IDCARD_PORTRAIT tip bitmap.
    */
   private void checkPermission1(final Activity currentActivity) {
      String[] permissionManifest = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
      List mPermissionList = new ArrayList();

      for (int i = 0; i < permissionManifest.length; ++i) {
         int value = ContextCompat.checkSelfPermission(currentActivity, permissionManifest[i]);
         if (value == -1) {
            mPermissionList.add(permissionManifest[i]);
         }
      }

      String[] arrPermission = new String[mPermissionList.size()];

      for (int i = 0; i < mPermissionList.size(); ++i) {
         arrPermission[i] = (String)mPermissionList.get(i);
      }

      try {
         PermissionsHelper.checkPermission(currentActivity, arrPermission, new PermissionCallBack() {
            public void onFailed(Bundle bundle) {
               AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);
               dialog.setTitle("提示");
               dialog.setMessage("需要同时开启存储、摄像头权限，才能使用该功能");
               dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialogInterface, int i) {
                     dialogInterface.dismiss();
                  }
               });
               dialog.create().show();
            }

            public void onSucessed(Bundle bundle) {
               // showModeChange defaults to false when absent. It is read from the static params,
               // so it reflects the latest entry call.
               boolean bShowSwitch = LightJSAPI.params.optBoolean("showModeChange", false);
               TRECAPIImpl mRecapi = new TRECAPIImpl();
               // The engine starts with the key returned by its own TR_GetEngineTimeKey. If the
               // status is not TR_OK, no activity is started and nothing is reported to the page.
               TStatus nRet = mRecapi.TR_StartUP(currentActivity, mRecapi.TR_GetEngineTimeKey());
               if (nRet == TStatus.TR_OK) {
                  Intent intent = new Intent(currentActivity, WCameraActivity.class);
                  EngineConfig config = new EngineConfig(mRecapi, TengineID.TIDCARD2);
                  config.setEngingModeType(EngineConfig.EngingModeType.SCAN);
                  config.setShowModeChange(bShowSwitch);
                  config.setbMattingOfIdcard(false);
                  config.setCheckCopyOfIdcard(false);
                  config.setDecodeInRectOfTakeMode(false);
                  config.setSaveToData(false);
                  config.setTipBitmapType(EngineConfig.TipBitmapType.IDCARD_PORTRAIT);
                  config.setMakeMeasureSpec(true);
                  // The config carries the started engine instance and is put into the intent
                  // under the simple name of the EngineConfig class.
                  intent.putExtra(EngineConfig.class.getSimpleName(), config);
                  currentActivity.startActivity(intent);
               }

            }
         });
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Same as checkPermission1 except for the tip bitmap type, which is IDCARD_EMBLEM here.
    * certificate_back reaches this method on its camera path.
    */
   private void checkPermission2(final Activity currentActivity) {
      String[] permissionManifest = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
      List mPermissionList = new ArrayList();

      for (int i = 0; i < permissionManifest.length; ++i) {
         int value = ContextCompat.checkSelfPermission(currentActivity, permissionManifest[i]);
         if (value == -1) {
            mPermissionList.add(permissionManifest[i]);
         }
      }

      String[] arrPermission = new String[mPermissionList.size()];

      for (int i = 0; i < mPermissionList.size(); ++i) {
         arrPermission[i] = (String)mPermissionList.get(i);
      }

      try {
         PermissionsHelper.checkPermission(currentActivity, arrPermission, new PermissionCallBack() {
            public void onFailed(Bundle bundle) {
               AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);
               dialog.setTitle("提示");
               dialog.setMessage("需要同时开启存储、摄像头权限，才能使用该功能");
               dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialogInterface, int i) {
                     dialogInterface.dismiss();
                  }
               });
               dialog.create().show();
            }

            public void onSucessed(Bundle bundle) {
               boolean bShowSwitch = LightJSAPI.params.optBoolean("showModeChange", false);
               TRECAPIImpl mRecapi = new TRECAPIImpl();
               TStatus nRet = mRecapi.TR_StartUP(currentActivity, mRecapi.TR_GetEngineTimeKey());
               if (nRet == TStatus.TR_OK) {
                  Intent intent = new Intent(currentActivity, WCameraActivity.class);
                  EngineConfig config = new EngineConfig(mRecapi, TengineID.TIDCARD2);
                  config.setEngingModeType(EngineConfig.EngingModeType.SCAN);
                  config.setShowModeChange(bShowSwitch);
                  config.setbMattingOfIdcard(false);
                  config.setCheckCopyOfIdcard(false);
                  config.setDecodeInRectOfTakeMode(false);
                  config.setSaveToData(false);
                  config.setTipBitmapType(EngineConfig.TipBitmapType.IDCARD_EMBLEM);
                  config.setMakeMeasureSpec(true);
                  intent.putExtra(EngineConfig.class.getSimpleName(), config);
                  currentActivity.startActivity(intent);
               }

            }
         });
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Camera path for bank cards. It builds the engine config with TIDBANK and sets no tip bitmap
    * type, while the other flags match the ID-card scans.
    */
   private void checkPermission3(final Activity currentActivity) {
      String[] permissionManifest = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
      List mPermissionList = new ArrayList();

      for (int i = 0; i < permissionManifest.length; ++i) {
         int value = ContextCompat.checkSelfPermission(currentActivity, permissionManifest[i]);
         if (value == -1) {
            mPermissionList.add(permissionManifest[i]);
         }
      }

      String[] arrPermission = new String[mPermissionList.size()];

      for (int i = 0; i < mPermissionList.size(); ++i) {
         arrPermission[i] = (String)mPermissionList.get(i);
      }

      try {
         PermissionsHelper.checkPermission(currentActivity, arrPermission, new PermissionCallBack() {
            public void onFailed(Bundle bundle) {
               AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);
               dialog.setTitle("提示");
               dialog.setMessage("需要同时开启存储、摄像头权限，才能使用该功能");
               dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialogInterface, int i) {
                     dialogInterface.dismiss();
                  }
               });
               dialog.create().show();
            }

            public void onSucessed(Bundle bundle) {
               boolean bShowSwitch = LightJSAPI.params.optBoolean("showModeChange", false);
               TRECAPIImpl mRecapi = new TRECAPIImpl();
               TStatus nRet = mRecapi.TR_StartUP(currentActivity, mRecapi.TR_GetEngineTimeKey());
               if (nRet == TStatus.TR_OK) {
                  Intent intent = new Intent(currentActivity, WCameraActivity.class);
                  EngineConfig config = new EngineConfig(mRecapi, TengineID.TIDBANK);
                  config.setEngingModeType(EngineConfig.EngingModeType.SCAN);
                  config.setShowModeChange(bShowSwitch);
                  config.setbMattingOfIdcard(false);
                  config.setCheckCopyOfIdcard(false);
                  config.setDecodeInRectOfTakeMode(false);
                  config.setSaveToData(false);
                  config.setMakeMeasureSpec(true);
                  intent.putExtra(EngineConfig.class.getSimpleName(), config);
                  currentActivity.startActivity(intent);
               }

            }
         });
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Configures the scan exactly as checkPermission3 does. bankcard_back reaches it on its camera
    * path.
    */
   private void checkPermission4(final Activity currentActivity) {
      String[] permissionManifest = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
      List mPermissionList = new ArrayList();

      for (int i = 0; i < permissionManifest.length; ++i) {
         int value = ContextCompat.checkSelfPermission(currentActivity, permissionManifest[i]);
         if (value == -1) {
            mPermissionList.add(permissionManifest[i]);
         }
      }

      String[] arrPermission = new String[mPermissionList.size()];

      for (int i = 0; i < mPermissionList.size(); ++i) {
         arrPermission[i] = (String)mPermissionList.get(i);
      }

      try {
         PermissionsHelper.checkPermission(currentActivity, arrPermission, new PermissionCallBack() {
            public void onFailed(Bundle bundle) {
               AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);
               dialog.setTitle("提示");
               dialog.setMessage("需要同时开启存储、摄像头权限，才能使用该功能");
               dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialogInterface, int i) {
                     dialogInterface.dismiss();
                  }
               });
               dialog.create().show();
            }

            public void onSucessed(Bundle bundle) {
               boolean bShowSwitch = LightJSAPI.params.optBoolean("showModeChange", false);
               TRECAPIImpl mRecapi = new TRECAPIImpl();
               TStatus nRet = mRecapi.TR_StartUP(currentActivity, mRecapi.TR_GetEngineTimeKey());
               if (nRet == TStatus.TR_OK) {
                  Intent intent = new Intent(currentActivity, WCameraActivity.class);
                  EngineConfig config = new EngineConfig(mRecapi, TengineID.TIDBANK);
                  config.setEngingModeType(EngineConfig.EngingModeType.SCAN);
                  config.setShowModeChange(bShowSwitch);
                  config.setbMattingOfIdcard(false);
                  config.setCheckCopyOfIdcard(false);
                  config.setDecodeInRectOfTakeMode(false);
                  config.setSaveToData(false);
                  config.setMakeMeasureSpec(true);
                  intent.putExtra(EngineConfig.class.getSimpleName(), config);
                  currentActivity.startActivity(intent);
               }

            }
         });
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Entry point for the front of an ID card. A sourceType of "photo" takes the gallery path with
    * ocrType "idcard". Any other value takes the camera path through checkPermission1.
    */
   public void certificate_front(JSONObject pageParams) {
      params = pageParams;
      FragmentActivity currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
      // The listener is installed before any permission request, so that the picker result, which
      // arrives later, reaches handleOnActivityResult. An activity that is not a PageBaseActivity
      // gets no listener.
      if (currentActivity instanceof PageBaseActivity) {
         ((PageBaseActivity)currentActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
               LightJSAPI.this.handleOnActivityResult(requestCode, resultCode, data);
            }
         });
      }

      try {
         // optString returns an empty string for a missing key, so a request without sourceType
         // takes the camera path.
         if ("photo".equals(pageParams.optString("sourceType"))) {
            this.ocrType = "idcard";
            this.checkPermission(currentActivity);
         } else {
            this.checkPermission1(currentActivity);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Entry point for the back of an ID card. The gallery path matches certificate_front, and the
    * camera path uses checkPermission2.
    */
   public void certificate_back(JSONObject pageParams) {
      params = pageParams;
      FragmentActivity currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
      if (currentActivity instanceof PageBaseActivity) {
         ((PageBaseActivity)currentActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
               LightJSAPI.this.handleOnActivityResult(requestCode, resultCode, data);
            }
         });
      }

      try {
         if ("photo".equals(pageParams.optString("sourceType"))) {
            this.ocrType = "idcard";
            this.checkPermission(currentActivity);
         } else {
            this.checkPermission2(currentActivity);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Entry point for the bank-card front. The gallery path sets ocrType to "bankcard", and the
    * camera path uses checkPermission3.
    */
   public void bankcard_front(JSONObject pageParams) {
      params = pageParams;
      FragmentActivity currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
      if (currentActivity instanceof PageBaseActivity) {
         ((PageBaseActivity)currentActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
               LightJSAPI.this.handleOnActivityResult(requestCode, resultCode, data);
            }
         });
      }

      try {
         if ("photo".equals(pageParams.optString("sourceType"))) {
            this.ocrType = "bankcard";
            this.checkPermission(currentActivity);
         } else {
            this.checkPermission3(currentActivity);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Entry point for the bank-card back. The gallery path matches bankcard_front, and the camera
    * path uses checkPermission4.
    */
   public void bankcard_back(JSONObject pageParams) {
      params = pageParams;
      FragmentActivity currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
      if (currentActivity instanceof PageBaseActivity) {
         ((PageBaseActivity)currentActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
               LightJSAPI.this.handleOnActivityResult(requestCode, resultCode, data);
            }
         });
      }

      try {
         if ("photo".equals(pageParams.optString("sourceType"))) {
            this.ocrType = "bankcard";
            this.checkPermission(currentActivity);
         } else {
            this.checkPermission4(currentActivity);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Proceeds only when data is non-null and requestCode is 1006; resultCode is not read. It shows
    * a non-cancellable loading dialog on the calling thread before starting the worker, and the
    * handler hides the dialog when a message arrives.
    */
   private void handleOnActivityResult(final int requestCode, final int resultCode, final Intent data) {
      if (data != null && requestCode == ACTIVITY_RESULT_SELECT_PHOTO_SUCCESS) {
         this.showLoadingView(false);
         (new Thread(new Runnable() {
            public void run() {
               FragmentActivity currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
               String picPath = null;
               // API level 19 is KitKat. The way the path is resolved from the returned intent is
               // chosen by platform version.
               if (Build.VERSION.SDK_INT >= 19) {
                  picPath = ImgUtil.handleImagePathOnKitKat(currentActivity, data);
               } else {
                  picPath = ImgUtil.handleImagePathBeforeKitKat(currentActivity, data);
               }

               Message msg = Message.obtain();
               // An empty or unresolved path sends the message with what left at 0, which the handler
               // reports as a failure. When TR_StartUP does not return TR_OK no message is sent.
               if (!TextUtils.isEmpty(picPath)) {
                  if ("idcard".equals(LightJSAPI.this.ocrType)) {
                     TRECAPIImpl mRecapi = new TRECAPIImpl();
                     TStatus nRet = mRecapi.TR_StartUP(currentActivity, mRecapi.TR_GetEngineTimeKey());
                     // RECMODE is set to 1 here and to 0 in the bank-card branch, and both
                     // branches set HEADIMG to 1. These parameters are set right after startup,
                     // before the startup status is checked.
                     mRecapi.TR_SetParam(TParam.T_SET_RECMODE, 1);
                     mRecapi.TR_SetParam(TParam.T_SET_HEADIMG, 1);
                     if (nRet == TStatus.TR_OK) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // RGB_565 uses two bytes per pixel instead of four. For example, a 4000 by
                        // 3000 photo takes 24 MB instead of 48 MB.
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bitmapOfOCR = BitmapFactory.decodeFile(picPath, opts);
                        InfoCollection mInfoCollection = CustomOcrDecode.decodeByBitmap(bitmapOfOCR, mRecapi, TengineID.TIDCARD2);
                        // msg.obj carries the bitmap from ImgUtil.getImage with 1024.0F, which is
                        // separate from the bitmap handed to recognition. The handler forwards it
                        // to sendResult as the main image.
                        msg.obj = ImgUtil.getImage(picPath, 1024.0F);
                        msg.what = 1007;
                        Bundle bdl = new Bundle();
                        // The InfoCollection travels as a Serializable in the Bundle, and the
                        // handler reads it back under the same "info" key.
                        bdl.putSerializable("info", mInfoCollection);
                        byte[] images = mRecapi.TR_GetHeadImgBuf();
                        int imgSize = mRecapi.TR_GetHeadImgBufSize();
                        Bitmap imgData = null;
                        // Decodes only the first imgSize bytes, and only when the engine reports a
                        // positive size and a non-empty buffer. Otherwise smallBitmap is stored as
                        // null.
                        if (imgSize > 0 && images != null && images.length > 0) {
                           imgData = BitmapFactory.decodeByteArray(images, 0, imgSize);
                        }

                        bdl.putParcelable("smallBitmap", imgData);
                        msg.setData(bdl);
                        LightJSAPI.this.handler.sendMessage(msg);
                     }
                  } else if ("bankcard".equals(LightJSAPI.this.ocrType)) {
                     // Mirrors the ID-card branch with TIDBANK but attaches no small bitmap, so
                     // the handler passes a null face bitmap to sendResult.
                     TRECAPIImpl mRecapi = new TRECAPIImpl();
                     TStatus nRet = mRecapi.TR_StartUP(currentActivity, mRecapi.TR_GetEngineTimeKey());
                     mRecapi.TR_SetParam(TParam.T_SET_RECMODE, 0);
                     mRecapi.TR_SetParam(TParam.T_SET_HEADIMG, 1);
                     if (nRet == TStatus.TR_OK) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bitmapOfOCR = BitmapFactory.decodeFile(picPath, opts);
                        InfoCollection mInfoCollection = CustomOcrDecode.decodeByBitmap(bitmapOfOCR, mRecapi, TengineID.TIDBANK);
                        msg.obj = ImgUtil.getImage(picPath, 1024.0F);
                        msg.what = 1007;
                        Bundle bdl = new Bundle();
                        bdl.putSerializable("info", mInfoCollection);
                        msg.setData(bdl);
                        LightJSAPI.this.handler.sendMessage(msg);
                     }
                  }
               } else {
                  LightJSAPI.this.handler.sendMessage(msg);
               }

            }
         })).start();
      }

   }

   public void openPhoto(Activity currentActivity) {
      Intent intent = new Intent("android.intent.action.PICK");
      intent.setType("image/*");
      currentActivity.startActivityForResult(intent, ACTIVITY_RESULT_SELECT_PHOTO_SUCCESS);
   }

   /**
    * Built with a field initializer, so it is bound to the looper of the thread that constructs
    * this instance. The worker posts here so that the dialog and the callback run on that thread.
    */
   private Handler handler = new Handler(new Handler.Callback() {
      public boolean handleMessage(Message msg) {
         // Hidden first for every message, whether it reports success or failure.
         LightJSAPI.this.hideLoadingView();
         if (msg.what == PHOTO_OCR_RESULT_SUCCESS) {
            Bundle bdl = msg.getData();
            InfoCollection mInfoCollection = (InfoCollection)bdl.getSerializable("info");
            if (mInfoCollection != null) {
               if ("idcard".equals(LightJSAPI.this.ocrType)) {
                  // Each value returned by getFieldString is placed between quotes under a fixed
                  // key. sendResult later parses this text back into a JSONObject.
                  String resultStr = "{\"name\": \"" + mInfoCollection.getFieldString(TFieldID.NAME) + "\"," + "\"sex\": \"" + mInfoCollection.getFieldString(TFieldID.SEX) + "\"," + "\"folk\": \"" + mInfoCollection.getFieldString(TFieldID.FOLK) + "\"," + "\"birthday\": \"" + mInfoCollection.getFieldString(TFieldID.BIRTHDAY) + "\"," + "\"address\": \"" + mInfoCollection.getFieldString(TFieldID.ADDRESS) + "\"," + "\"num\": \"" + mInfoCollection.getFieldString(TFieldID.NUM) + "\"," + "\"issue\": \"" + mInfoCollection.getFieldString(TFieldID.ISSUE) + "\"," + "\"period\": \"" + mInfoCollection.getFieldString(TFieldID.PERIOD) + "\"}";
                  // May be null when the engine produced no head image.
                  Bitmap smallBitmap = (Bitmap)bdl.getParcelable("smallBitmap");
                  LightJSAPI.sendResult(resultStr, (Bitmap)msg.obj, smallBitmap);
               } else if ("bankcard".equals(LightJSAPI.this.ocrType)) {
                  String resultStr = "{\"bank_num\": \"" + mInfoCollection.getFieldString(TFieldID.TBANK_NUM) + "\"," + "\"bank_name\": \"" + mInfoCollection.getFieldString(TFieldID.TBANK_NAME) + "\"," + "\"bank_orgcode\": \"" + mInfoCollection.getFieldString(TFieldID.TBANK_ORGCODE) + "\"," + "\"bank_class\": \"" + mInfoCollection.getFieldString(TFieldID.TBANK_CLASS) + "\"," + "\"card_name\": \"" + mInfoCollection.getFieldString(TFieldID.TBANK_CARD_NAME) + "\"}";
                  LightJSAPI.sendResult(resultStr, (Bitmap)msg.obj, (Bitmap)null);
               }
            } else if ("idcard".equals(LightJSAPI.this.ocrType)) {
               // When recognition returned null, the same keys are sent with empty strings, so the
               // page always receives the same shape.
               String resultStr = "{\"name\": \"\",\"sex\": \"\",\"folk\": \"\",\"birthday\": \"\",\"address\": \"\",\"num\": \"\",\"issue\": \"\",\"period\": \"\"}";
               LightJSAPI.sendResult(resultStr, (Bitmap)msg.obj, (Bitmap)null);
            } else if ("bankcard".equals(LightJSAPI.this.ocrType)) {
               String resultStr = "{\"bank_num\": \"\",\"bank_name\": \"\",\"bank_orgcode\": \"\",\"bank_class\": \"\",\"card_name\": \"\"}";
               LightJSAPI.sendResult(resultStr, (Bitmap)msg.obj, (Bitmap)null);
            }
         } else if (LightJSAPI.mPluginCallback != null) {
            LightJSAPI.mPluginCallback.sendFailInfoJavascript((JSONObject)null, "10004", "API内部错误");
         }

         return true;
      }
   });

   /**
    * The dialog is created once per instance and reused. It is bound to the activity that was
    * current at its creation, and cancellable takes effect only then; later calls just show it
    * again. Nothing happens while the current activity is finishing.
    */
   public void showLoadingView(boolean cancellable) {
      Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
      if (!activity.isFinishing()) {
         if (this.mProgressDialog == null) {
            this.mProgressDialog = new Dialog(activity, R.style.theme_dialog_alert);
            this.mProgressDialog.setContentView(R.layout.window_layout_ocr);
            this.mProgressDialog.setCancelable(cancellable);
            this.mProgressDialog.show();
         } else {
            this.mProgressDialog.show();
         }
      }

   }

   public void hideLoadingView() {
      Activity currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
      // Dismisses the dialog only if it was created and the current activity is not finishing.
      if (!currentActivity.isFinishing() && this.mProgressDialog != null) {
         this.mProgressDialog.dismiss();
      }

   }

   /**
    * Forwards its arguments unchanged to the static sendResult.
    */
   public void photoResultCallback(String widget, Bitmap bitmap, Bitmap faceBitmap) {
      sendResult(widget, bitmap, faceBitmap);
   }

   /**
    * Stores the callback statically and assigns this instance to the static gmuCallback field of
    * CameraActivity. The most recently registered instance is therefore the one referenced there.
    */
   public void setPluginCallback(IPluginCallback pluginCallback) {
      mPluginCallback = pluginCallback;
      CameraActivity.gmuCallback = this;
   }

   /**
    * Produces a result with "info", optional "image" and "small_image", "resourcePaths" and
    * "sizes". widget must be valid JSON text: otherwise the JSONObject constructor throws, and a
    * 10004 failure carrying the exception message is sent instead.
    */
   public static void sendResult(String widget, Bitmap bitmap, Bitmap faceBitmap) {
      if (mPluginCallback != null) {
         try {
            JSONObject result = new JSONObject();
            result.put("info", new JSONObject(widget));
            // Base64 images are added only when params has "screenshot" with the value "true". The
            // size limits are 200 KB for the main image and 500 KB for the face image.
            if (params != null && params.has("screenshot") && params.getString("screenshot").equals("true")) {
               if (bitmap != null) {
                  String path = bitmapToBase64(bitmap, 200);
                  result.put("image", path);
               }

               if (faceBitmap != null) {
                  String path = bitmapToBase64(faceBitmap, 500);
                  result.put("small_image", path);
               }
            }

            // Files are written whether or not screenshot is set. Paths and sizes line up by
            // index: with both bitmaps, index 0 is image1 and index 1 is image2, and with only a
            // face bitmap, index 0 is image2.
            JSONArray resourcePaths = new JSONArray();
            JSONArray sizes = new JSONArray();
            if (bitmap != null) {
               byte[] data = ImgUtil.compressImage2(bitmap, 200);
               String path = GmuUtils.saveToCommonFileData("image1", "image", data);
               resourcePaths.put(path);
               // The saved path is resolved through getCommonFilePath before measuring.
               // file.length() gives the size in bytes.
               File file = new File(GmuUtils.getCommonFilePath(path));
               sizes.put(file.length());
            }

            if (faceBitmap != null) {
               byte[] data = ImgUtil.compressImage2(faceBitmap, 500);
               String path = GmuUtils.saveToCommonFileData("image2", "image", data);
               resourcePaths.put(path);
               File file = new File(GmuUtils.getCommonFilePath(path));
               sizes.put(file.length());
            }

            result.put("resourcePaths", resourcePaths);
            result.put("sizes", sizes);
            mPluginCallback.sendSuccessInfoJavascript(result);
         } catch (Exception e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript((JSONObject)null, "10004", "API内部错误:" + e.getMessage());
         }
      }

   }

   /**
    * Encodes the bitmap as JPEG, lowering quality in steps of 10 from 100, and returns the bytes
    * as a base64 data URI.
    */
   public static String bitmapToBase64(Bitmap bitmap, int size) {
      ByteArrayOutputStream baos = null;

      String result;
      try {
         if (bitmap != null) {
            baos = new ByteArrayOutputStream();
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

            // lower the JPEG quality until the output fits within size KB
            while(baos.toByteArray().length / 1024 > size) {
               // Reset discards the previous attempt, so each pass measures only the new encoding.
               // Integer division lets output up to size KB plus 1023 bytes pass. With size 200,
               // 205,823 bytes gives 200 and stops the loop, while 205,824 bytes gives 201 and
               // drops quality to 90.
               baos.reset();
               quality -= 10;
               bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }

            baos.flush();
            baos.close();
            byte[] bitmapBytes = baos.toByteArray();
            // Flag 0 is Base64.DEFAULT, which inserts line breaks into the encoded text.
            result = Base64.encodeToString(bitmapBytes, 0);
         } else {
            result = null;
         }
      } catch (IOException e) {
         e.printStackTrace();
         result = null;
      } finally {
         try {
            if (baos != null) {
               baos.flush();
               baos.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

      // The data:image/jpeg;base64, prefix lets the page use the string directly as an image
      // source.
      return "data:image/jpeg;base64," + result;
   }
}
