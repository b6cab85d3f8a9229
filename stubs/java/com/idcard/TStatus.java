// Stand-in for the native ID/bank-card OCR engine's SDK (com.idcard), not served by any registry.
package com.idcard;

/** Answer of an engine call. */
public enum TStatus {
    TR_OK,
    TR_FAIL,
    /** The engine's own check of the card information failed. */
    ERR_HTTP_RECEIVE_400
}
