/*
 * Mutable record of an SSID, a MAC address and three byte fields, built in one step by its only
 * constructor, since there is no empty one. Getters and setters read and change each field
 * afterward, and toString prints all five.
 */
package com.brivatia.peanuthull.bean;


public class WifiStateInfo {
    private String ssid,macAddress;
    /**
     * hasModule and hasConnect are bytes rather than booleans, so any value from -128 to 127 can
     * be stored.
     */
    private byte singal,hasModule,hasConnect;

    /**
     * Parameters arrive as ssid, macAddress, singal, hasModule, hasConnect, and each goes to its
     * same-named field whatever the assignment order.
     */
    public WifiStateInfo(String ssid,String macAddress,byte singal,byte hasModule,byte hasConnect) {
        this.hasModule = hasModule;
        this.hasConnect = hasConnect;
        this.singal = singal;
        this.ssid = ssid;
        this.macAddress = macAddress;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public byte getSingal() {
        return singal;
    }

    public void setSingal(byte singal) {
        this.singal = singal;
    }

    public byte getHasModule() {
        return hasModule;
    }

    public void setHasModule(byte hasModule) {
        this.hasModule = hasModule;
    }

    public byte getHasConnect() {
        return hasConnect;
    }

    public void setHasConnect(byte hasConnect) {
        this.hasConnect = hasConnect;
    }

    @Override public String toString() {
        return "WifiStateInfo{" +
                "ssid='" + ssid + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", singal=" + singal +
                ", hasModule=" + hasModule +
                ", hasConnect=" + hasConnect +
                '}';
    }
}
