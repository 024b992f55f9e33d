/*
 * Plain mutable bean that checks nothing. Because it is Serializable, it can be put into an Intent
 * or Bundle extra; expressData is kept as text and nothing here parses it.
 */
package com.brivatia.peanuthull.bean;

import java.io.Serializable;

/**
 * 闪屏广告:链接、图片地址和过期时间
 */
public class AdverInfo implements Serializable {
    private String url;
    private String imageUrl;
    private String expressData;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getExpressData() {
        return expressData;
    }

    public void setExpressData(String expressData) {
        this.expressData = expressData;
    }
}
