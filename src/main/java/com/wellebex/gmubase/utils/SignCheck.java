/*
 * Compares the app's own signing certificates, read from PackageManager, with the fingerprint
 * given to the constructor. check hashes each certificate with SHA-1 and formats the digest
 * through DataConver.byte2HexFormatted. It then compares that text with realCer, trimmed and
 * ignoring case. Any error while reading or hashing is logged and yields false.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Checks that the installed APK is signed with the expected certificate: the SHA1 fingerprint of
 * the signing certificate (as keytool shows it, "AB:CD:...") must equal the expected value.
 */
public class SignCheck {

    private final Context context;
    private final String realCer;

    public SignCheck(Context context, String realCer) {
        this.context = context;
        this.realCer = realCer;
    }

    /** True only when a signing certificate of the app has the expected SHA1 fingerprint. */
    public boolean check() {
        // Without an expected fingerprint nothing can match, so the check fails.
        if (realCer == null) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return false;
            }
            for (Signature signature : info.signatures) {
                // Trimming and the case-insensitive compare let "ab:cd:..." with stray spaces
                // match. One matching certificate among several is enough.
                if (realCer.trim().equalsIgnoreCase(sha1Fingerprint(signature.toByteArray()))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtils.e("SignCheck", "check: " + e.getMessage());
        }
        return false;
    }

    private static String sha1Fingerprint(byte[] cert) throws Exception {
        return DataConver.byte2HexFormatted(MessageDigest.getInstance("SHA1").digest(cert));
    }
}
