/*
 * Runs one recognition pass on a bitmap: it loads the bitmap into the engine, recognizes it, then
 * copies a fixed list of fields into an InfoCollection marked with code 200.
 */
package com.wellebex.native_ocr.JSAPI;

import android.graphics.Bitmap;

import com.evrozo.engine.InfoCollection;
import com.idcard.TFieldID;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;

/**
 * Reads a still picture (e.g. from the gallery) with a started OCR engine.
 */
public class CustomOcrDecode {

    private static final TFieldID[] IDCARD_FIELDS = {TFieldID.NAME, TFieldID.SEX, TFieldID.FOLK, TFieldID.BIRTHDAY,
            TFieldID.ADDRESS, TFieldID.NUM, TFieldID.ISSUE, TFieldID.PERIOD};
    private static final TFieldID[] BANK_FIELDS = {TFieldID.TBANK_NUM, TFieldID.TBANK_NAME, TFieldID.TBANK_ORGCODE,
            TFieldID.TBANK_CLASS, TFieldID.TBANK_CARD_NAME};

    /** The fields of the ID card (TIDCARD2) or bank card read from bitmap; null when nothing was read. */
    public static InfoCollection decodeByBitmap(Bitmap bitmap, TRECAPIImpl engine, TengineID engineID) {
        // A failed load returns before the try, so TR_FreeImage runs only for an image that was
        // loaded, whether recognition then succeeds or not.
        if (bitmap == null || engine.TR_LoadMemBitMap(bitmap) != TStatus.TR_OK) {
            return null;
        }
        try {
            if (engine.TR_RECOCR() != TStatus.TR_OK) {
                return null;
            }
            InfoCollection info = new InfoCollection();
            // Only TIDBANK selects the bank-card fields; every other engine id reads the ID-card
            // list.
            for (TFieldID field : engineID == TengineID.TIDBANK ? BANK_FIELDS : IDCARD_FIELDS) {
                info.setFieldString(field, engine.TR_GetOCRFieldStringBuf(field));
            }
            info.setCode(200);
            return info;
        } finally {
            engine.TR_FreeImage();
        }
    }
}
