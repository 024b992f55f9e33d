package com.brivatia.common.utils;

/**
 * The common module's LogUtils: the same one as the app's.
 */
public class LogUtils extends com.brivatia.peanuthull.utils.LogUtils {
}
