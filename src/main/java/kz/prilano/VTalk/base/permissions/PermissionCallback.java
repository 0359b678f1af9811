package kz.prilano.VTalk.base.permissions;

/**
 * A callback that returns true has claimed the result for that request code.
 */
public interface PermissionCallback {
    /**
     * Updates activity based on result
     *
     * @param requestCode  Permission code
     * @param permissions  List of permissions
     * @param grantResults User's decisions on given permissions
     * @return Boolean true if this request is handled by this callback otherwise false.
     */
    boolean result(int requestCode, String[] permissions, int[] grantResults);
}
