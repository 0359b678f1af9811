/*
 * Handles the outcome of one runtime permission request. It keeps the request code it was built
 * with and claims only results carrying that code. It calls resultSuccess when every grant is
 * granted; otherwise it calls resultFail, which subclasses may override.
 */
package kz.prilano.VTalk.base.permissions;

import android.content.pm.PackageManager;

public abstract class PermHelper implements PermissionCallback {

    private int requestCode;

    public PermHelper(int requestCode ) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public abstract void resultSuccess();
    public void resultFail() {}

    @Override
    public boolean result(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == this.requestCode) {
            // An empty grantResults array starts as false, so it counts as failure.
            boolean succ = grantResults.length > 0;

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    succ = false;
                    break;
                }
            }

            if (succ) {
                resultSuccess();
            } else {
                resultFail();
            }
            return true;
        }
        return false;
    }
}
