/*
 * Fixed lists of ZXing formats that a page can hand to DecodeThread as the formats to read. No
 * instance is ever made.
 */
package com.wellebex.scanninggmu;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The code formats a scan type reads: "qrcode" reads QR (and DataMatrix), "barcode" the 1D codes.
 */
public final class DecodeFormatManager {

    /**
     * A one-format list limits the reader to QR codes.
     */
    public static final Collection<BarcodeFormat> QR_CODE_FORMATS =
            Collections.singletonList(BarcodeFormat.QR_CODE);

    public static final Collection<BarcodeFormat> DATA_MATRIX_FORMATS =
            Collections.singletonList(BarcodeFormat.DATA_MATRIX);

    /**
     * Ten linear formats. Changing any of these lists throws UnsupportedOperationException.
     */
    public static final Collection<BarcodeFormat> ONE_D_FORMATS = Collections.unmodifiableList(Arrays.asList(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
            BarcodeFormat.ITF, BarcodeFormat.CODABAR));

    private DecodeFormatManager() {
    }
}
