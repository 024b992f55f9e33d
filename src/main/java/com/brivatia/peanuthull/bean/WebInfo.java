/*
 * Getter-only shape filled by reflection; getModules returns null when the JSON lacks modules, and
 * phmgr is the only module field read.
 */
package com.brivatia.peanuthull.bean;

/**
 * 离线网页包的 web.json
 */
public class WebInfo {
    private String version;
    private Modules modules;

    public String getVersion() {
        return version;
    }

    public Modules getModules() {
        return modules;
    }

    public static class Modules {
        private String phmgr;

        public String getPhmgr() {
            return phmgr;
        }
    }
}
