/*
 * Encrypts and decrypts byte arrays with an AES key that lives in the Android keystore under a
 * fixed alias, and can ask the user to confirm the device credential first. generateKey must have
 * run before encryptData or decryptData, because getKey throws when the alias is missing.
 * encryptData returns the cipher's random IV followed by the GCM output, and decryptData splits
 * its input at IV_LENGTH in the same way. authenticateManager starts the confirm screen, and the
 * hosting activity must forward its result to onActivityResult, which sets the flag that stops
 * later prompts.
 */
package com.valtetro.android.security.impl;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES/GCM key in the device keystore; cipher text is the IV followed by the encrypted data. Access
 * is confirmed with the device credential (when the device has one) once per delegate.
 */
public class SecureStorageDelegate {

    /**
     * Provider name for both KeyStore.getInstance and KeyGenerator.getInstance, so the key is
     * created in and read from the same store.
     */
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "com.valtetro.android.security.CAMPUS_CARDS_KEY";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decryptData assumes encryptData's prefix is exactly this long; the keystore's GCM cipher
     * produces 12-byte IVs.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag is 16 bytes, which doFinal appends to the encrypted data and checks on
     * decryption.
     */
    private static final int TAG_LENGTH_BITS = 128;
    /**
     * onActivityResult ignores results that carry any other request code.
     */
    private static final int CONFIRM_CREDENTIALS_REQUEST_CODE = 0x5ec1;

    private final Activity mActivity;
    /**
     * Set only by onActivityResult and read only by authenticateManager; encryptData and
     * decryptData do not consult it.
     */
    private boolean mAuthenticated;

    private SecureStorageDelegate(Activity activity) {
        mActivity = activity;
    }

    public static SecureStorageDelegate create(Activity activity) {
        return new SecureStorageDelegate(activity);
    }

    /** Returns true when a confirm-credential screen was started; its answer comes to onActivityResult. */
    public boolean authenticateManager(CharSequence title, CharSequence reasoning) {
        // Once a credential has been confirmed, no further screen is started and the caller gets
        // false.
        if (mAuthenticated) {
            return false;
        }
        KeyguardManager keyguardManager = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure lock screen there is nothing to confirm, so the method returns false
        // and starts no screen.
        if (keyguardManager == null || !keyguardManager.isDeviceSecure()) {
            return false;
        }
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(title, reasoning);
        if (intent == null) {
            return false;
        }
        // The outcome reaches the activity's onActivityResult, which must pass it on to this
        // delegate's onActivityResult.
        mActivity.startActivityForResult(intent, CONFIRM_CREDENTIALS_REQUEST_CODE);
        return true;
    }

    /** True when this result is a confirmed device credential. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CONFIRM_CREDENTIALS_REQUEST_CODE) {
            return false;
        }
        // A cancelled screen resets the flag to false, so the next authenticateManager call
        // prompts again.
        mAuthenticated = resultCode == Activity.RESULT_OK;
        return mAuthenticated;
    }

    /** Creates the key unless the keystore already holds it. */
    public void generateKey() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException {
        // Returning early keeps an existing key, so data encrypted with it earlier can still be
        // decrypted.
        if (loadKeyStore().containsAlias(KEY_ALIAS)) {
            return;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // The key is limited to GCM without padding, matching TRANSFORMATION; a cipher asking for
        // another mode would be refused.
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        keyGenerator.generateKey();
    }

    public byte[] encryptData(byte[] data) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableEntryException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, KeyStoreException, IllegalBlockSizeException {
        // init is given no IV, so the keystore cipher generates a fresh random one for each call.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(data);
        // For example, 10 bytes of data give 12 IV bytes plus 10 encrypted bytes plus a 16-byte
        // tag, 38 bytes in all.
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    public byte[] decryptData(byte[] encryptedDataAndIv) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableEntryException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, KeyStoreException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        // Checked before the keystore is touched; an input of exactly 12 bytes passes, but then it
        // has no tag and fails in doFinal.
        if (encryptedDataAndIv.length < IV_LENGTH) {
            throw new IllegalBlockSizeException("Encrypted data is too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first IV_LENGTH bytes in place, without copying them out of the
        // array.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, encryptedDataAndIv, 0, IV_LENGTH));
        // Tampered data or a wrong key fails the tag check and throws AEADBadTagException, a
        // subclass of BadPaddingException.
        return cipher.doFinal(encryptedDataAndIv, IV_LENGTH, encryptedDataAndIv.length - IV_LENGTH);
    }

    private KeyStore loadKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // The keystore must be loaded before use; AndroidKeyStore takes a null load parameter.
        keyStore.load(null);
        return keyStore;
    }

    private SecretKey getKey() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException {
        KeyStore.Entry entry = loadKeyStore().getEntry(KEY_ALIAS, null);
        // A missing alias gives a null entry, which is reported here as
        // UnrecoverableEntryException.
        if (!(entry instanceof KeyStore.SecretKeyEntry)) {
            throw new UnrecoverableEntryException("No key " + KEY_ALIAS);
        }
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }
}
