/*
 * Names the authorization scope strings a mini app may request, and lets callers check whether an
 * arbitrary string is one of them.
 */
package com.wellebex.miniapp.bean;

public class LMAAuthScopeType {
    public static final String USER_INFO = "scope.userInfo";
    public static final String USER_LOCATION = "scope.userLocation";
    public static final String USER_LOCATION_BACKGROUND = "scope.userLocationBackground";
    public static final String ADDRESS = "scope.address";
    public static final String INVOICE_TITLE = "scope.invoiceTitle";
    public static final String INVOICE = "scope.invoice";
    public static final String RUN = "scope.run";
    public static final String RECORD = "scope.record";
    public static final String WRITE_PHOTOS_ALBUM = "scope.writePhotosAlbum";
    public static final String CAMERA = "scope.camera";

    /**
     * Returns true only for an exact, case-sensitive match with one of the ten scope constants.
     * The scope must be non-null, because a switch on a null String throws NullPointerException.
     */
    public static boolean check(String scope) {
        switch (scope) {
            case USER_INFO:
            case USER_LOCATION:
            case USER_LOCATION_BACKGROUND:
            case ADDRESS:
            case INVOICE_TITLE:
            case INVOICE:
            case RUN:
            case RECORD:
            case WRITE_PHOTOS_ALBUM:
            case CAMERA:
                return true;
            default:
                return false;
        }
    }
}
