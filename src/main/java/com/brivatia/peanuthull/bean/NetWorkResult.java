/*
 * Plain data object with three int status fields and a string index, filled either field by field
 * through setters or all at once by the four-argument constructor; it holds no logic of its own.
 */
package com.brivatia.peanuthull.bean;

public class NetWorkResult {

    private int netstatus;
    private int lanstatus;
    private int errorcode;
    private String index;

    public int getNetstatus() {
        return netstatus;
    }

    public void setNetstatus(int netstatus) {
        this.netstatus = netstatus;
    }

    public int getLanstatus() {
        return lanstatus;
    }

    public void setLanstatus(int lanstatus) {
        this.lanstatus = lanstatus;
    }

    public int getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    /**
     * Leaves netstatus, lanstatus and errorcode at 0 and index at null until setters run.
     */
    public NetWorkResult() {

    }

    public NetWorkResult(int netstatus, int lanstatus, int errorcode, String index) {
        this.netstatus = netstatus;
        this.lanstatus = lanstatus;
        this.errorcode = errorcode;
        this.index = index;
    }

}
