// Stand-in for the native ID/bank-card OCR engine's SDK (com.idcard), not served by any registry.
package com.idcard;

/** Kind of document the engine reads. */
public enum TengineID {
    TIDCARD2, TIDBANK, TIDLPR, TIDJSZCARD, TIDXSZCARD, TIDTICKET, TIDSSCCARD, TIDPASSPORT, TIDBIZLIC, TIDEEPHK
}
