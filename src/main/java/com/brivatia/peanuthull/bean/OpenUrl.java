/*
 * Pairs a URL with a skipLogin flag, both fixed by the constructor because the class has no
 * setters.
 */
package com.brivatia.peanuthull.bean;

public class OpenUrl {
    private String url;
    private boolean skipLogin;

    public OpenUrl(String url, boolean skipLogin) {
        this.url = url;
        this.skipLogin = skipLogin;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSkipLogin() {
        return skipLogin;
    }
}
