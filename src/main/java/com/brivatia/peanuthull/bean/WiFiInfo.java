/*
 * Parcelable record of one Wi-Fi entry: a byte level, an encryption flag, a checked flag, an SSID
 * and a MAC address. The four-argument constructor fills all but isChecked, which starts false and
 * is changed by setChecked. All five fields go through the parcel, so a checked mark survives
 * being passed between components.
 */
package com.brivatia.peanuthull.bean;

import android.os.Parcel;
import android.os.Parcelable;


public class WiFiInfo implements Parcelable {
    private byte singallevel;
    private boolean encryption;
    /**
     * Not part of the four-argument constructor, but it is written to and read from the parcel.
     */
    private boolean isChecked;
    private String ssid, macAddress;

    public WiFiInfo() {

    }

    public WiFiInfo(byte singallevel, boolean encryption, String ssid, String macAddress) {
        this.singallevel = singallevel;
        this.encryption = encryption;
        this.ssid = ssid;
        this.macAddress = macAddress;
    }

    public void setSingallevel(byte singallevel) {
        this.singallevel = singallevel;
    }

    public byte getSingallevel() {
        return singallevel;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    /**
     * Named getEncryption rather than isEncryption, so bean tools expecting the is- form for
     * booleans will not find it.
     */
    public boolean getEncryption() {
        return encryption;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override public String toString() {
        return "WiFiInfo{" +
                "singallevel=" + singallevel +
                ", encryption=" + encryption +
                ", isChecked=" + isChecked +
                ", ssid='" + ssid + '\'' +
                ", macAddress='" + macAddress + '\'' +
                '}';
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // Order here is singallevel, encryption, isChecked, ssid, macAddress; the Parcel
        // constructor must read in exactly this order.
        dest.writeByte(this.singallevel);
        // Booleans are stored as bytes 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.encryption ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
        dest.writeString(this.ssid);
        dest.writeString(this.macAddress);
    }

    protected WiFiInfo(Parcel in) {
        this.singallevel = in.readByte();
        this.encryption = in.readByte() != 0;
        this.isChecked = in.readByte() != 0;
        this.ssid = in.readString();
        this.macAddress = in.readString();
    }

    /**
     * Android requires this static CREATOR field; newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<WiFiInfo> CREATOR = new Parcelable.Creator<WiFiInfo>() {
        @Override public WiFiInfo createFromParcel(Parcel source) {
            return new WiFiInfo(source);
        }

        @Override public WiFiInfo[] newArray(int size) {
            return new WiFiInfo[size];
        }
    };
}
