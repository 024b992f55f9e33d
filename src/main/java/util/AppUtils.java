/*
 * A single switch that always reports false, so any code asking isReducedPermissionMode takes its
 * full-permission path.
 */
package util;

public class AppUtils {

    /**
     * The reduced permission mode (no storage or phone-state permission) belongs to another build;
     * this app asks for the full set, so it is never on.
     */
    public static boolean isReducedPermissionMode() {
        return false;
    }
}
