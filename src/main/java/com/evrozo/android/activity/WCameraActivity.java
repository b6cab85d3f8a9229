/*
 * A camera screen variant tuned for wide and landscape displays, layered on CameraActivity's
 * shared fields (tengineID, engineConfig, cameraView, takeBitmap, smallBitmap, tipDialog,
 * beepManager, gmuCallback). During view setup it sizes and positions the finder rectangle per
 * recognition engine, shrinking it on very elongated landscape screens, and adds a tip text and,
 * for the ID-card engine, a tip picture. When recognition succeeds it builds a JSON summary for
 * the ID-card or bank-card engine and passes it with both bitmaps to the callback. It then returns
 * the InfoCollection as the activity result, optionally saves the bitmaps, beeps and finishes. A
 * failed decode only ends the screen in TAKE mode.
 */
package com.evrozo.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.idcard.TFieldID;
import com.idcard.TengineID;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

/**
 * 宽屏 横屏
 */
public class WCameraActivity extends CameraActivity {
    @Override
    protected int getCustomContentView(){
        return R.layout.activity_w_camera;
    }

    @Override
    protected void initBaseView() {
        super.initBaseView();
        // Runs after the base setup so that cameraView and its finder view already exist.
        setTipBitmatToRect(cameraView.getFinderView());
    }
    /**
     *  解析过程中异常触发，可在这里捕获各种错误
     * @param type
     * @param e
     */
    @Override
    protected void decodeException(final EngineConfig.EngingModeType type, Exception e) {

    }

    /**
     * 设置提示图片，为了明显的提示用户
     * @param viewfinderView
     */
    protected FinderView setTipBitmatToRect(FinderView viewfinderView){
        // Only the TIDCARD2 engine gets a tip picture; every other engine returns the finder
        // unchanged.
        if(tengineID!=TengineID.TIDCARD2){
            return viewfinderView;
        }
        if(engineConfig!=null
                &&engineConfig.getTipBitmapType()==EngineConfig.TipBitmapType.NONE){
            return viewfinderView;
        }
        int resourceId = 0;
        // Only the portrait and emblem types map to a drawable; any other non-NONE type leaves the
        // finder untouched.
        if(engineConfig!=null&&engineConfig.getTipBitmapType()!= EngineConfig.TipBitmapType.NONE){
            if(engineConfig.getTipBitmapType()== EngineConfig.TipBitmapType.IDCARD_PORTRAIT) {
                resourceId = R.drawable.tip_idcard_portrait;
            }else if(engineConfig.getTipBitmapType()== EngineConfig.TipBitmapType.IDCARD_EMBLEM){
                resourceId = R.drawable.tip_idcard_emblem;
            }else{
                return viewfinderView;
            }
        }
        // A failure to decode or attach the bitmap is printed and ignored, so the camera screen
        // still opens without the picture.
        try {
            Resources res = getResources();
            Bitmap bmp = BitmapFactory.decodeResource(res, resourceId);
            viewfinderView.setTipBitmapToRect(bmp);
        }catch (Exception e){
            e.printStackTrace();
        }
        return viewfinderView;
    }

    /**
     * 设置显示的提示文字
     * @param viewfinderView
     */
    @Override
    protected FinderView setTipText(FinderView viewfinderView){
        // Engines not listed here fall through with no text set, so the finder keeps whatever tip
        // it already had.
        if(tengineID== TengineID.TIDLPR){
            viewfinderView.setTipText("将车牌放入框内，并对齐四周边框");
        }else  if(tengineID== TengineID.TIDBANK){
            viewfinderView.setTipText("将银行卡放入框内，并对齐四周边框");
        }else  if(tengineID== TengineID.TIDCARD2){
            viewfinderView.setTipText("将身份证放入框内，并对齐四周边框");
        }else  if(tengineID== TengineID.TIDXSZCARD){
            viewfinderView.setTipText("将行驶证放入框内，并对齐四周边框");
        }else  if(tengineID== TengineID.TIDJSZCARD){
            viewfinderView.setTipText("将驾驶证放入框内，并对齐四周边框");
        }else  if(tengineID== TengineID.TIDTICKET){
            viewfinderView.setTipText("将火车票放入框内，并对齐四周边框");
        }else  if(tengineID== TengineID.TIDSSCCARD){
            viewfinderView.setTipText("将社保卡放入框内，并对齐四周边框");
        }else  if(tengineID== TengineID.TIDPASSPORT){
            viewfinderView.setTipText("将护照放入框内，并对齐四周边框");
        }else  if(tengineID== TengineID.TIDBIZLIC){
            viewfinderView.setTipText("将营业执照放入框内，并对齐四周边框");
        }else  if(tengineID== TengineID.TIDEEPHK){
            viewfinderView.setTipText("将港澳通行证放入框内，并对齐四周边框");
        }
        return viewfinderView;
    }


    /**
     * 识别结果成功时触发
     * @param type
     * @param info
     */
    @Override
    protected boolean decodeSuccess(EngineConfig.EngingModeType type,final InfoCollection info) {
        // Stays empty for engines other than TIDCARD2 and TIDBANK, and the callback still receives
        // it along with the bitmaps.
        String json = "";
        if(tengineID==TengineID.TIDCARD2){
            json = "{\"name\": \""+info.getFieldString(TFieldID.NAME)+"\","
                    +"\"sex\": \""+info.getFieldString(TFieldID.SEX)+"\","
                    +"\"folk\": \""+info.getFieldString(TFieldID.FOLK)+"\","
                    +"\"birthday\": \""+info.getFieldString(TFieldID.BIRTHDAY)+"\","
                    +"\"address\": \""+info.getFieldString(TFieldID.ADDRESS)+"\","
                    +"\"num\": \""+info.getFieldString(TFieldID.NUM)+"\","
                    +"\"issue\": \""+info.getFieldString(TFieldID.ISSUE)+"\","
                    +"\"period\": \""+info.getFieldString(TFieldID.PERIOD)+"\"}";
        }
        if(tengineID==TengineID.TIDBANK){
            json = "{\"bank_num\": \""+info.getFieldString(TFieldID.TBANK_NUM)+"\","
                    +"\"bank_name\": \""+info.getFieldString(TFieldID.TBANK_NAME)+"\","
                    +"\"bank_orgcode\": \""+info.getFieldString(TFieldID.TBANK_ORGCODE)+"\","
                    +"\"bank_class\": \""+info.getFieldString(TFieldID.TBANK_CLASS)+"\","
                    +"\"card_name\": \""+info.getFieldString(TFieldID.TBANK_CARD_NAME)+"\"}";
        }
        // Each value is inserted as returned by getFieldString, between literal quotes.
        gmuCallback.photoResultCallback(json, takeBitmap, smallBitmap);

        // The launching intent is reused, carrying the full InfoCollection under the key "info"
        // and the result code taken from the engine config.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        intent.putExtras(bundle);
        setResult(engineConfig.getResultCode(), intent);

        // Each bitmap is saved separately and only when present, both as PNG at quality 100.
        if(engineConfig!=null&&engineConfig.isSaveToData()){
            if(takeBitmap!=null){
                saveBitmapToData(this,takeBitmap,"takeBitmap",Extension.png,100);
            }
            if(smallBitmap!=null){
                saveBitmapToData(this,smallBitmap,"smallBitmap",Extension.png,100);
            }
        }
        beepManager.playBeepSoundAndVibrate();
        // Only TAKE mode closes the tip dialog before the activity finishes.
        if(type==EngineConfig.EngingModeType.TAKE){
            if(tipDialog!=null){
                if(tipDialog.isShowing()){
                    tipDialog.dismiss();
                }
            }
        }
        finish();
        return true;
    }

    /**
     * 识别结果失败时触发
     * @param type
     */
    @Override
    protected boolean decodeFail(final EngineConfig.EngingModeType type) {
        // In any mode other than TAKE the screen stays open and false is returned to the caller.
        if(type== EngineConfig.EngingModeType.TAKE){
            if(engineConfig!=null&&engineConfig.isSaveToData()){
                if(takeBitmap!=null){
                    saveBitmapToData(this,takeBitmap,"takeBitmap",Extension.png,100);
                }
                if(smallBitmap!=null){
                    saveBitmapToData(this,smallBitmap,"smallBitmap",Extension.png,100);
                }
            }
            beepManager.playBeepSoundAndVibrate();
            if(type==EngineConfig.EngingModeType.TAKE){
                if(tipDialog!=null){
                    if(tipDialog.isShowing()){
                        tipDialog.dismiss();
                    }
                }
            }
            finish();
            return true;
        }
        return false;
    }


    /**
     * 获取屏幕真实分辨率
     * @param context
     * @return
     */
    @Override
    public android.graphics.Point getScreenResolution(Context context) {
        // If the reflective call below fails, the point stays at (0,0) and is still returned.
        android.graphics.Point screenResolution = new android.graphics.Point();
        final WindowManager systemService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final  Display defaultDisplay = systemService.getDefaultDisplay();
        final DisplayMetrics dm = new DisplayMetrics();
        try {
            // 这种方式包含了虚拟导航键（back,home..）的尺寸
            Class.forName("android.view.Display")
                    .getMethod("getRealMetrics", DisplayMetrics.class)
                    .invoke(defaultDisplay, dm);
            // getRealMetrics reports the full panel size, e.g. 2340x1080 on a phone whose usable
            // area is smaller.
            screenResolution.x = dm.widthPixels;
            screenResolution.y = dm.heightPixels;
            DebugLog.debug("screenResolution:" + screenResolution.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenResolution;
    }

    @Override
    protected FinderView setWidthHeight(FinderView finderView) {
        // Base landscape width, as a percent of the screen, for most document engines.
        int widthPercent = 66;
        if (this.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            final android.graphics.Point screenResolution = getScreenResolution(this);
            // The aspect ratio is the longer side over the shorter side, so it does not depend on
            // orientation. For 2340x1080, r is about 2.17, which is above 1.78, so the width drops
            // to 60. For 1920x1080, r is about 1.777, so it stays at 66. A (0,0) resolution gives
            // NaN, which fails the test and also keeps 66.
            float r = (float) Math.max(screenResolution.x, screenResolution.y) / Math.min(screenResolution.x, screenResolution.y);
            if (r > 1.78f) {
                widthPercent = widthPercent - 6;
            }
        }

        // The licence-plate engine uses a smaller box set 60% down the screen with no alignment
        // line; its box height is 55% of its width.
        if (tengineID == TengineID.TIDLPR) {
            finderView.setmIsShowAlignmentLine(false);
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(60);
            finderView.setRectPortraitWidthPercent(60);
            finderView.setRectPortraitHeightPercentByWidth(55);

            finderView.setRectLandscapeWidthPercent(35);
            finderView.setRectLandscapeHeightPercentByWidth(55);
        } else if (tengineID == TengineID.TIDJSZCARD) {
            // The two licence-style cards share one geometry: landscape width widthPercent + 2,
            // with a height of 67% of the width.
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);

            finderView.setRectLandscapeWidthPercent(widthPercent + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);

            finderView.setRectLandscapeWidthPercent(widthPercent + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDBIZLIC) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
            finderView.setRectPortraitWidthPercent(85);
            // In portrait the business-licence box is taller than it is wide: its height is 130%
            // of the width.
            finderView.setRectPortraitHeightPercentByWidth(130);

            finderView.setRectLandscapeWidthPercent(widthPercent + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else {
            // The default geometry covers the remaining engines, for example ID and bank cards,
            // with a height of 63% of the width.
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(45);
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(63);

            finderView.setRectLandscapeWidthPercent(widthPercent);
            finderView.setRectLandscapeHeightPercentByWidth(63);
        }
        // In landscape every engine except licence plates is re-centred at 50/50, overriding the
        // centres chosen above.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if (tengineID != TengineID.TIDLPR) {
                finderView.setRectCenterXPercent(50);
                finderView.setRectCenterYPercent(50);
            }
        }
        return finderView;
    }
}
