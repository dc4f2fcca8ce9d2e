/*
 * Encodes a string by XORing its platform-default bytes with bytes from the app's signing
 * certificate and with a single-byte key, then passing the result through ByteEncoder.encode. The
 * certificate bytes are read on the first call, through the application instance, and kept in the
 * static publicKey field. Every later call reuses them. readSignatureKey parses each package
 * signature as an X.509 certificate and stores that certificate's signature bytes.
 */
package com.elvator.music.crypto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.elvator.music.MusicApplication;
import com.elvator.support.Fusion;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public final class SignatureCipher {
    /**
     * Cached certificate signature bytes. It stays null until the first decrypt call fills it, and
     * readSignatureKey reassigns it once for each signature it parses.
     */
    public static byte[] publicKey = null;

    public static String decrypt(String text) {
        int i = 0;
        if (publicKey == null) {
            // Loading happens before the empty check, so even a null or empty text fills the
            // cache.
            publicKey = readSignatureKey(MusicApplication.getInstance());
        }

        byte[] maskBytes = {0x00, 0x00, 0x00, 0x00};
        // The single-byte key is this starting constant XORed with each mask byte in turn.
        byte key = (byte)0x58;
        for (int j = 0; j < maskBytes.length; j++) {
            key = (byte)(key ^ maskBytes[j]);
        }
        if (!Fusion.isEmpty(text)) {
            byte[] bytes = text.getBytes();
            byte[] cipher = new byte[bytes.length];
            // XOR each byte with the matching signature byte (the last one past its end) and the mask
            for(i = 0; i < bytes.length; i++) {
                byte k;
                // Input positions past the end of publicKey reuse its last byte. For example, with
                // a 3-byte key and 5 input bytes, positions 3 and 4 both use publicKey[2].
                if (i <= (publicKey.length - 1)) {
                    k = publicKey[i];
                } else {
                    k = publicKey[publicKey.length - 1];
                }
                cipher[i] = (byte)(
                        (bytes[i]) ^ k ^ key
                );
            }

            // The XOR result can hold any byte value, so it goes through ByteEncoder before it is
            // returned as a String.
            return ByteEncoder.encode(cipher);
        }

        // Text that Fusion.isEmpty reports as empty yields null.
        return null;
    }

    private static byte[] readSignatureKey(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < signs.length; i++) {
                Signature sign = signs[i];
                X509Certificate cert = (X509Certificate) factory
                        .generateCertificate(new ByteArrayInputStream(sign.toByteArray()));
                // With several signatures, each pass overwrites publicKey, so the bytes from the
                // last certificate are the ones kept.
                publicKey = cert.getSignature();
                Log.e("tag", "public key:" + Arrays.toString(cert.getSignature()));
            }
        } catch (Exception ignore) {
        }
        // If an exception is thrown, the result is whatever publicKey held at that point, which
        // can be null.
        return publicKey;
    }
}
