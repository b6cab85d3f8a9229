/*
 * Holds the full-screen scanner's options with ready defaults. The nested Builder writes straight
 * into one instance, and builder() hands out that same instance. Because nothing is copied, a
 * setter called after builder() still changes the config already returned, and calling builder()
 * twice gives the same object. ScanSurfaceView reads the scan type to pick decode formats, and
 * reads the point images and hint text when it marks results.
 */
package com.wellebex.scanninggmu.fullscreenmode.model;

import com.wellebex.scanninggmu.R;

/**
 * Settings of the full-screen scanner (made with the Builder; unset values keep their defaults).
 */
public class GMUScanConfig {

    /**
     * Only "barcode" switches to one-dimensional formats; any other value, this default included,
     * scans QR and Data Matrix codes.
     */
    private String scanType = "qrcode";
    /**
     * The default texts in this class are Chinese strings shown to the user.
     */
    private String scanHintText = "将二维码/条码放入框内，即可自动扫描";
    private boolean showLightController = true;
    private String torchOpenTips = "轻触关闭";
    private String torchCloseTips = "轻触照亮";
    private boolean showPhotoAlbum = true;
    private int resultMultiPointImage = R.drawable.scangmu_multi_point;
    private int resultSignlePointImage = R.drawable.scangmu_single_point;
    private String scanResultHintText = "识别到多个码，轻触选择其中一个";

    /** "qrcode" or "barcode". */
    public String getScanType() {
        return scanType;
    }

    public String getScanHintText() {
        return scanHintText;
    }

    public boolean isShowLightController() {
        return showLightController;
    }

    /** Text of the torch button while the torch is on. */
    public String getTorchOpenTips() {
        return torchOpenTips;
    }

    /** Text of the torch button while the torch is off. */
    public String getTorchCloseTips() {
        return torchCloseTips;
    }

    public boolean isShowPhotoAlbum() {
        return showPhotoAlbum;
    }

    /** Drawable marking each code when several were read. */
    public int getResultMultiPointImage() {
        return resultMultiPointImage;
    }

    /** Drawable marking the code when one was read. */
    public int getResultSignlePointImage() {
        return resultSignlePointImage;
    }

    /** Text shown while the user picks one of several codes. */
    public String getScanResultHintText() {
        return scanResultHintText;
    }

    public static class Builder {
        /**
         * Every setter writes into this one config; fields left unset keep the defaults above.
         */
        private final GMUScanConfig config = new GMUScanConfig();

        public Builder setScanType(String scanType) {
            config.scanType = scanType;
            return this;
        }

        public Builder setScanHintText(String scanHintText) {
            config.scanHintText = scanHintText;
            return this;
        }

        /**
         * Named like a getter, but it sets the flag and returns the builder for chaining.
         */
        public Builder isShowLightController(boolean show) {
            config.showLightController = show;
            return this;
        }

        public Builder setTorchOpenTips(String tips) {
            config.torchOpenTips = tips;
            return this;
        }

        public Builder setTorchCloseTips(String tips) {
            config.torchCloseTips = tips;
            return this;
        }

        public Builder isShowPhotoAlbum(boolean show) {
            config.showPhotoAlbum = show;
            return this;
        }

        public Builder setResultMultiPointImage(int resId) {
            config.resultMultiPointImage = resId;
            return this;
        }

        public Builder setResultSignlePointImage(int resId) {
            config.resultSignlePointImage = resId;
            return this;
        }

        public Builder setScanResultHintText(String text) {
            config.scanResultHintText = text;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so later setter calls on this
         * builder still change it.
         */
        public GMUScanConfig builder() {
            return config;
        }
    }
}
