/*
 * Parcelable holder of three strings so a scan result can travel in an Intent or Bundle.
 */
package com.brivatia.peanuthull.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanResult implements Parcelable {
    private String qrcodeType;
    private String key;
    private String jsEvent;

    public String getQrcodeType() {
        return qrcodeType;
    }

    public void setQrcodeType(String qrcodeType) {
        this.qrcodeType = qrcodeType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getJsEvent() {
        return jsEvent;
    }

    public void setJsEvent(String jsEvent) {
        this.jsEvent = jsEvent;
    }

    @Override public String toString() {
        return "ScanResult{" +
            "qrcodeType='" + qrcodeType + '\'' +
            ", key='" + key + '\'' +
            ", jsEvent='" + jsEvent + '\'' +
            '}';
    }

    /**
     * No file descriptors are written, so 0.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes qrcodeType, key, jsEvent in that order; the Parcel constructor reads the same order,
     * so changing one without the other mixes the fields up.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.qrcodeType);
        dest.writeString(this.key);
        dest.writeString(this.jsEvent);
    }

    public ScanResult() {
    }

    protected ScanResult(Parcel in) {
        this.qrcodeType = in.readString();
        this.key = in.readString();
        this.jsEvent = in.readString();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild objects; newArray returns
     * an array of nulls of the given size.
     */
    public static final Parcelable.Creator<ScanResult> CREATOR = new Parcelable.Creator<ScanResult>() {
        @Override public ScanResult createFromParcel(Parcel source) {
            return new ScanResult(source);
        }

        @Override public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
