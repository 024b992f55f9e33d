/*
 * Plain mutable holder of the share title and URL; both are null until set, and neither is checked
 * or encoded here.
 */
package com.brivatia.peanuthull.bean;

/**
 * 页面传来的分享内容
 */
public class ShareParams {
    private String shareTitle;
    private String shareUrl;

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }
}
