/*
 * Holds five independent boolean flags, each false until set, with a getter and setter per flag;
 * isMgr and isManager are separate fields, and nothing here keeps them in agreement.
 */
package com.brivatia.peanuthull.bean;

public class StickStatus {
    private boolean isInit;
    private boolean isBind;
    private boolean isOwner;
    private boolean isMgr;
    private boolean isManager;

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    public boolean isBind() {
        return isBind;
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    public boolean isMgr() {
        return isMgr;
    }

    public void setMgr(boolean mgr) {
        isMgr = mgr;
    }

    public boolean isManager() {
        return isManager;
    }

    public void setManager(boolean manager) {
        isManager = manager;
    }
}
