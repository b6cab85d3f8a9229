// Stand-in for the native ID/bank-card OCR engine's SDK (com.idcard), not served by any registry.
package com.idcard;

import android.graphics.Bitmap;

/** The engine's recognition calls on a loaded image. */
public interface TRECAPI {

    TStatus TR_LoadMemBitMap(Bitmap bitmap);

    void TR_SaveImage(String path);

    /** Which card edges lie on the rectangle: bit 1 top, 2 left, 4 bottom, 8 right. */
    int TR_BankJudgeExist4Margin(int left, int top, int right, int bottom);

    TStatus TR_RECOCR();

    TStatus TR_GetCardNumState();

    String TR_GetOCRFieldStringBuf(TFieldID field);

    byte[] TR_GetFieldImage(TFieldID field);

    int TR_GetFieldImageSize();

    byte[] TR_GetHeadImgBuf();

    int TR_GetHeadImgBufSize();

    void TR_FreeImage();
}
