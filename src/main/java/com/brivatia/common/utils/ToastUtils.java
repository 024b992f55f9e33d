package com.brivatia.common.utils;

/**
 * The common module's ToastUtils: the same one as the app's.
 */
public class ToastUtils extends com.brivatia.peanuthull.utils.ToastUtils {
}
