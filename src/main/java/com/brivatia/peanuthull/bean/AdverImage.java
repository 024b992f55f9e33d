/*
 * Holds one advertisement record as a mutable bean with a getter and setter per field: title,
 * link, media address and type, creation and expiry text, an id, a timing flag and seven long time
 * values. It implements Serializable, so instances can be written to and read back from Java
 * object streams. No method checks or converts values: every setter stores its argument as given
 * and every getter returns the stored field.
 */
package com.brivatia.peanuthull.bean;

import java.io.Serializable;

public class AdverImage implements Serializable{
private String title;
private String url;
private String mediaUrl;
private String mediaType;
/**
 * createtime and expiretime are kept as raw strings; nothing in this class parses or compares
 * them.
 */
private String createtime;
private String expiretime;
private int advertisementid;
/**
 * Starts as false until setParseTiming is called; the class itself never reads it apart from
 * isParseTiming and toString.
 */
private boolean parseTiming;

/**
 * The seven long time fields start at 0 and are only stored and returned; nothing here orders,
 * compares or validates them.
 */
private long time_one;
private long time_two;
private long time_three;
private long time_four;
private long time_five;
private long time_six;
private long time_sever;

public String getTitle() {
        return title;
        }

public void setTitle(String title) {
        this.title = title;
        }

public String getUrl() {
        return url;
        }

public void setUrl(String url) {
        this.url = url;
        }

public String getMediaUrl() {
        return mediaUrl;
        }

public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
        }

public String getMediaType() {
        return mediaType;
        }

public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
        }

public String getCreatetime() {
        return createtime;
        }

public void setCreatetime(String createtime) {
        this.createtime = createtime;
        }

public String getExpiretime() {
        return expiretime;
        }

public void setExpiretime(String expiretime) {
        this.expiretime = expiretime;
        }

public int getAdvertisementid() {
        return advertisementid;
        }

public void setAdvertisementid(int advertisementid) {
        this.advertisementid = advertisementid;
        }

public long getTime_one() {
        return time_one;
        }

public void setTime_one(long time_one) {
        this.time_one = time_one;
        }

public long getTime_two() {
        return time_two;
        }

public void setTime_two(long time_two) {
        this.time_two = time_two;
        }

public long getTime_three() {
        return time_three;
        }

public void setTime_three(long time_three) {
        this.time_three = time_three;
        }

public long getTime_four() {
        return time_four;
        }

public void setTime_four(long time_four) {
        this.time_four = time_four;
        }

public long getTime_five() {
        return time_five;
        }

public void setTime_five(long time_five) {
        this.time_five = time_five;
        }

public long getTime_six() {
        return time_six;
        }

public void setTime_six(long time_six) {
        this.time_six = time_six;
        }

public long getTime_sever() {
        return time_sever;
        }

public void setTime_sever(long time_sever) {
        this.time_sever = time_sever;
        }

/**
 * The boolean getter uses the is prefix, so bean-style tools see this as the property parseTiming.
 */
public boolean isParseTiming() {
        return parseTiming;
        }

public void setParseTiming(boolean parseTiming) {
        this.parseTiming = parseTiming;
        }

@Override
public String toString() {
        // Lists advertisementid first and wraps each string field in single quotes; a null string
        // prints as the text null, e.g. title='null'.
        return "AdverImage{"
        + "advertisementid=" + advertisementid
        + ", title='" + title + '\''
        + ", url='" + url + '\''
        + ", mediaUrl='" + mediaUrl + '\''
        + ", mediaType='" + mediaType + '\''
        + ", createtime='" + createtime + '\''
        + ", expiretime='" + expiretime + '\''
        + ", parseTiming=" + parseTiming
        + ", time_one=" + time_one
        + ", time_two=" + time_two
        + ", time_three=" + time_three
        + ", time_four=" + time_four
        + ", time_five=" + time_five
        + ", time_six=" + time_six
        + ", time_sever=" + time_sever
        + '}';
        }
}
