/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.brivatia.peanuthull;

public final class Manifest {
    public static final class permission {
        public static final String peanuthull = "getui.permission.GetuiService.com.oray.peanuthull";
    }
}
