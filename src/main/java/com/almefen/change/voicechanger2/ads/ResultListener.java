/*
 * Callback taking a result code object and an integer success value.
 */
package com.almefen.change.voicechanger2.ads;

public interface ResultListener {
    void onResult(Object resultCode, int valueSuccess);
}
