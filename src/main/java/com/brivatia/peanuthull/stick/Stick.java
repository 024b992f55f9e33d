/*
 * Serializable device record, so it can be passed in a Bundle or Intent extra. The identity and
 * network fields come from discovery, and the boolean flags stay false until the server query sets
 * them. Among the discovered fields, only ip, mask, gateway and dns have setters; dhcp has only a
 * getter.
 */
package com.brivatia.peanuthull.stick;

import java.io.Serializable;

/**
 * 局域网内发现的设备。由 kvmdiscover 本地库创建并填写字段(无参构造后按字段名赋值),
 * 服务器状态(isInit 等)在查询后写入。dhcp 为 "1" 表示自动获取地址。
 */
public class Stick implements Serializable {
    private String index;
    private String sn;
    private String product;
    private String mac;
    private String ip;
    private String mask;
    private String gateway;
    private String dns;
    /**
     * Kept as the raw text the library wrote, not as a boolean.
     */
    private String dhcp;
    /**
     * These flags default to false, so a Stick that has not yet been queried reads as not
     * initialised, not bound and not owned.
     */
    private boolean init;
    private boolean bind;
    private boolean mgr;
    private boolean owner;
    private boolean manager;
    private boolean exists;
    private boolean childDevice;

    public String getIndex() {
        return index;
    }

    public String getSn() {
        return sn;
    }

    public String getProduct() {
        return product;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    /**
     * The network setters accept any string, including null, and check no address format.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getDhcp() {
        return dhcp;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public boolean isMgr() {
        return mgr;
    }

    public void setMgr(boolean mgr) {
        this.mgr = mgr;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isManager() {
        return manager;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setChildDevice(boolean childDevice) {
        this.childDevice = childDevice;
    }
}
