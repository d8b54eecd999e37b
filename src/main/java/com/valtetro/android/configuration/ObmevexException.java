/*
 * Unchecked exception whose message constructor also writes the message to the Android error log;
 * the no-argument constructor logs nothing.
 */
package com.valtetro.android.configuration;

import android.util.Log;

public class ObmevexException extends RuntimeException {

    public ObmevexException() {                
    }

    public ObmevexException(String message) {
        super(message);
        Log.e("OBMEVEX_SDK_LOG", message);
    }

}
