// Stand-in for the native ID/bank-card OCR engine's SDK (com.idcard), not served by any registry.
package com.idcard;

/** Engine settings: recognition mode, whether the head image is cut out. */
public enum TParam {
    T_SET_RECMODE, T_SET_HEADIMG
}
