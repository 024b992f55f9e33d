package utils;

/**
 * The same helper as helper.RxHelper, under the package Camera2Activity imports.
 */
public class RxHelper extends helper.RxHelper {
}
