/*
 * Computes the app hash for each signing certificate the package manager reports, giving one
 * string per signature. An empty list means the lookup threw (the error is only logged) or no
 * signatures were returned.
 */
package com.cyvalia.game.Interfaces;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Builds the 11-character hash the SMS retriever expects at the end of an OTP message: package name and
 * signing certificate, SHA-256, base64.
 */
public class SMS_Key {

    private final Context context;

    public SMS_Key(Context context) {
        this.context = context;
    }

    public ArrayList<String> getAppSignatures() {
        ArrayList<String> hashes = new ArrayList<>();
        try {
            String packageName = context.getPackageName();
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    // The hashed input is the package name, one space, then the certificate as a
                    // hex character string; any change to this format changes every hash.
                    hashes.add(hash(packageName + " " + signature.toCharsString()));
                }
            }
        } catch (Exception e) {
            Log.e("SMS_Key", "" + e.getMessage());
        }
        return hashes;
    }

    private static String hash(String appInfo) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(appInfo.getBytes(StandardCharsets.UTF_8));
        String base64 = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
        // The 32 SHA-256 bytes encode to 43 base64 characters without padding, and only the first
        // 11 are kept.
        return base64.substring(0, 11);
    }
}
