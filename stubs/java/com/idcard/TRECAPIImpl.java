// Stand-in for the native ID/bank-card OCR engine's SDK (com.idcard), not served by any registry.
// The real engine is a native library that runs only with a licence time key; this build has
// neither, so the engine refuses to start and, not started, reads nothing.
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;

public class TRECAPIImpl implements TRECAPI, Serializable {

    /** The licence time key of this engine: there is none. */
    public String TR_GetEngineTimeKey() {
        return null;
    }

    /** Starts the engine under the licence time key; without a valid licence it refuses. */
    public TStatus TR_StartUP(Context context, String timeKey) {
        return TStatus.TR_FAIL;
    }

    public void TR_SetParam(TParam param, int value) {
    }

    @Override
    public TStatus TR_LoadMemBitMap(Bitmap bitmap) {
        return TStatus.TR_FAIL;
    }

    @Override
    public void TR_SaveImage(String path) {
    }

    @Override
    public int TR_BankJudgeExist4Margin(int left, int top, int right, int bottom) {
        return 0;
    }

    @Override
    public TStatus TR_RECOCR() {
        return TStatus.TR_FAIL;
    }

    @Override
    public TStatus TR_GetCardNumState() {
        return TStatus.TR_FAIL;
    }

    @Override
    public String TR_GetOCRFieldStringBuf(TFieldID field) {
        return null;
    }

    @Override
    public byte[] TR_GetFieldImage(TFieldID field) {
        return null;
    }

    @Override
    public int TR_GetFieldImageSize() {
        return 0;
    }

    @Override
    public byte[] TR_GetHeadImgBuf() {
        return null;
    }

    @Override
    public int TR_GetHeadImgBufSize() {
        return 0;
    }

    @Override
    public void TR_FreeImage() {
    }
}
