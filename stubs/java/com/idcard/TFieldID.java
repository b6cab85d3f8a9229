// Stand-in for the native ID/bank-card OCR engine's SDK (com.idcard), not served by any registry.
package com.idcard;

/** A field the engine reads; nValue is its slot (TMAX is the number of slots). */
public enum TFieldID {
    NAME, SEX, FOLK, BIRTHDAY, ADDRESS, NUM, ISSUE, PERIOD,
    TBANK_NUM, TBANK_NAME, TBANK_ORGCODE, TBANK_CLASS, TBANK_CARD_NAME, TBANK_IMG_STREAM,
    TR_FULL_IMAGE, TMAX;

    public int nValue = ordinal();
}
