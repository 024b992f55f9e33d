package com.brivatia.common.utils;

/**
 * The common module's BuildConfig: the same one as the app's.
 */
public class BuildConfig extends com.brivatia.peanuthull.utils.BuildConfig {
}
