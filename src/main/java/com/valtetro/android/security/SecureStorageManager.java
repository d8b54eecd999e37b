/*
 * Gives an Activity one entry point for protected storage: an authentication step with a given
 * title and reasoning, forwarding of activity results, key generation, and byte encryption and
 * decryption. Each operation is forwarded to a SecureStorageDelegate built from the Activity on
 * first use and reused afterwards, so all calls on one manager reach the same delegate. Exceptions
 * thrown by the delegate reach the caller unchanged.
 */
package com.valtetro.android.security;

import android.app.Activity;
import android.content.Intent;

import com.valtetro.android.security.impl.SecureStorageDelegate;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SecureStorageManager {

    private final Activity mContext;
    private SecureStorageDelegate delegate;

    public SecureStorageManager(Activity context) {
        this.mContext = context;
    }

    /**
     * The delegate is built on the first call of any public method rather than in the constructor,
     * then kept in the field for later calls; subclasses can reach it through this protected
     * getter.
     */
    protected SecureStorageDelegate getDelegate() {
        if (delegate == null) {
            delegate = SecureStorageDelegate.create(mContext);

        }
        return delegate;
    }

    public boolean authenticateManager(CharSequence dialogTitle, CharSequence reasoning) {
        return getDelegate().authenticateManager(dialogTitle, reasoning);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return getDelegate().onActivityResult(requestCode, resultCode, data);
    }

    public void generateKey() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException {
        // Key generation and encryption are separate calls. The manager itself imposes no order
        // between them and leaves that to the delegate.
        getDelegate().generateKey();
    }

    public byte[] encryptData(final byte[] textToEncrypt) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableEntryException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, KeyStoreException, IllegalBlockSizeException {
        return getDelegate().encryptData(textToEncrypt);
    }

    public byte[] decryptData(byte[] encryptedDataAndIv) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableEntryException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, KeyStoreException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        return getDelegate().decryptData(encryptedDataAndIv);
    }

}
