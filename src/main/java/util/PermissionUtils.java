package util;

/**
 * The same checks as the app's PermissionUtils.
 */
public class PermissionUtils extends com.brivatia.peanuthull.utils.PermissionUtils {
}
