/*
 * Holds the engine steps shared by every document recognizer. recognizeScan and recognizeTake
 * differ only in what a failed read returns: null for scan, so scanning quietly goes on, and a
 * code-0 result for take, so the failure is reported. One read loads the bitmap into the engine,
 * may save it, runs the OCR, copies each requested field and frees the image.
 */
package com.evrozo.engine.recognizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.RecognitionResult;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.Recognizer;
import com.idcard.TFieldID;
import com.idcard.TRECAPI;
import com.idcard.TStatus;

/**
 * Reads a document whose fields the engine returns as text: loads the picture, runs the OCR and
 * collects the fields given to the constructor (with the head image when asked). A read counts
 * when one of the fields has text.
 */
public abstract class FieldRecognizer implements Recognizer {

    /** Every text field of the engine, for documents the app names no fields of. */
    static final TFieldID[] TEXT_FIELDS = {TFieldID.NAME, TFieldID.SEX, TFieldID.FOLK, TFieldID.BIRTHDAY,
            TFieldID.ADDRESS, TFieldID.NUM, TFieldID.ISSUE, TFieldID.PERIOD, TFieldID.TBANK_NUM, TFieldID.TBANK_NAME,
            TFieldID.TBANK_ORGCODE, TFieldID.TBANK_CLASS, TFieldID.TBANK_CARD_NAME};

    /**
     * Read in this order, which is also the order of their lines in allinfo.
     */
    private final TFieldID[] fields;
    /**
     * True to also decode the engine's head image into the field bitmap.
     */
    private final boolean headImage;

    FieldRecognizer(TFieldID[] fields, boolean headImage) {
        this.fields = fields;
        this.headImage = headImage;
    }

    @Override
    public RecognitionResult recognizeScan(Bitmap bitmap, Rect rectangle, FinderView finderView, Context context, TRECAPI engine, EngineConfig engineConfig) {
        return recognize(bitmap, rectangle, engine, engineConfig, false);
    }

    @Override
    public RecognitionResult recognizeTake(Bitmap bitmap, Rect cropRect, FinderView finderView, Context context, TRECAPI engine, EngineConfig engineConfig) {
        return recognize(bitmap, cropRect, engine, engineConfig, true);
    }

    /** take: a failed read gives a result with code 0 instead of null. */
    private RecognitionResult recognize(Bitmap bitmap, Rect rect, TRECAPI engine, EngineConfig engineConfig, boolean take) {
        // The engine rejected the bitmap, so no OCR runs.
        if (engine.TR_LoadMemBitMap(bitmap) == TStatus.TR_FAIL) {
            return take ? failed() : null;
        }
        if (engineConfig.isEngineSaveBitmap()) {
            // Saved under the configured folder, named by the current time in milliseconds.
            engine.TR_SaveImage(engineConfig.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
        }
        RecognitionResult result = null;
        TStatus status = engine.TR_RECOCR();
        // An HTTP 400 status becomes a code-400 result, which CameraActivity passes to decodeFail.
        if (status == TStatus.ERR_HTTP_RECEIVE_400) {
            result = new RecognitionResult();
            result.getInfo().setCode(400);
            result.getInfo().setDesc("信息检验失败");
        } else if (status == TStatus.TR_OK) {
            RecognitionResult read = new RecognitionResult();
            StringBuilder allinfo = new StringBuilder();
            boolean any = false;
            for (TFieldID field : fields) {
                String text = engine.TR_GetOCRFieldStringBuf(field);
                // Every requested field is stored, even when it is empty or null.
                read.getInfo().setFieldString(field, text);
                // Example: NAME and NUM read and the rest empty gives an allinfo of the two texts,
                // each ending in a newline, and the read counts.
                if (text != null && text.length() > 0) {
                    any = true;
                    allinfo.append(text).append('\n');
                }
            }
            if (any) {
                read.getInfo().setAllinfo(allinfo.toString());
                // Keeps the frame rectangle in picture pixels.
                read.getInfo().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
                read.setBitmap(bitmap);
                if (headImage && engine.TR_GetHeadImgBufSize() > 0 && engine.TR_GetHeadImgBuf() != null) {
                    read.setFieldBitmap(BitmapFactory.decodeByteArray(engine.TR_GetHeadImgBuf(), 0, engine.TR_GetHeadImgBufSize()));
                }
                read.getInfo().setCode(200);
                read.getInfo().setDesc("识别完成");
                result = read;
            }
        }
        // Freed on every path after a successful load, including the 400 and no-text cases.
        engine.TR_FreeImage();
        // OCR errors and reads with no text give null in scan mode and the code-0 result in take
        // mode; a 400 result passes through in both.
        return result == null && take ? failed() : result;
    }

    private static RecognitionResult failed() {
        RecognitionResult result = new RecognitionResult();
        result.getInfo().setCode(0);
        result.getInfo().setDesc("识别失败");
        return result;
    }
}
