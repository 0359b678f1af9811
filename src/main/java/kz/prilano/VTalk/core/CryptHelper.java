/*
 * Offers methods for keys and for encrypting and decrypting text and files, but none of them does
 * any work. The constructor, createProfile, generateKey and addProvider do nothing. cryptData,
 * getOpenKey and decryptData return null for any input, and cryptFile and decryptFile return
 * false.
 */
package kz.prilano.VTalk.core;

import android.content.Context;

public class CryptHelper {

    public CryptHelper(Context context, String pass) {
    }

    private void createProfile() {
    }

    public void generateKey() {
    }

    public String cryptData(String data, String keyStr) {
        return null;
    }

    public String getOpenKey() {
        return null;
    }

    public String decryptData(String data) {
        return null;
    }

    public boolean cryptFile(String fileName, String cryptFileName, String keyStr) {
        return false;
    }

    public boolean decryptFile(String fileName, String decryptFileName) {
        return false;
    }

    public static void addProvider() {
    }
}
