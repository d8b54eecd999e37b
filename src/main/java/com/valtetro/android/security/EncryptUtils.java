/*
 * Encrypts strings with the public key of an X.509 certificate bundled as a raw resource,
 * producing Base64 text. newInstance reads the certificate once and keeps its key; encryptString
 * then uses RSA with PKCS#1 v1.5 padding. The listed certificate and cipher errors are caught and
 * printed, so such failures yield null rather than an exception.
 */
package com.valtetro.android.security;

import android.content.Context;
import android.util.Base64;

import com.valtetro.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class EncryptUtils {

    private PublicKey pubKey;

    private EncryptUtils() {
    }

    public static EncryptUtils newInstance(Context context) {
        EncryptUtils instance = new EncryptUtils();
        instance.pubKey = retrievePublicKey(context);
        return instance;
    }

    public String encryptString(String data) {
        if (data == null) return null;

        // RSA with PKCS#1 v1.5 padding accepts at most the key length in bytes minus 11, for
        // example 245 bytes with a 2048-bit key. Longer input throws IllegalBlockSizeException,
        // which is caught here, so the method returns null.
        byte[] dataToEncrypt = data.getBytes();
        String result = null;

        if (pubKey != null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, pubKey);

                byte encryptedBytes[] = cipher.doFinal(dataToEncrypt);
                // NO_WRAP keeps the output on one line with no inserted line breaks.
                result = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private static PublicKey retrievePublicKey(Context context) {
        InputStream certInputStream = context.getResources().openRawResource(R.raw.obmevex_public);

        PublicKey pubKey = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            Certificate cert = cf.generateCertificate(certInputStream);
            pubKey = cert.getPublicKey();

        } catch (CertificateException e) {
            // On a parse failure the key stays null, and every later encryptString on this
            // instance returns null.
            e.printStackTrace();
        } finally {
            try {
                // The resource stream is closed whether or not parsing succeeded.
                certInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return pubKey;
    }
}
