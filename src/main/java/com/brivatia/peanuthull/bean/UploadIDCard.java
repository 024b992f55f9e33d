/*
 * Mutable data holder for one upload: a boolean idFront flag plus the fileInfo, idNum and name
 * strings. Each setter assigns one field and returns this, so a caller can fill a whole instance
 * in one chained expression, and toString prints all four fields, idNum and name included.
 */
package com.brivatia.peanuthull.bean;

public class UploadIDCard {

    private boolean idFront;
    private String fileInfo;
    private String idNum;
    private String name;

    public String getIdNum() {
        return idNum;
    }

    public UploadIDCard setIdNum(String idNum) {
        this.idNum = idNum;
        return this;
    }

    public String getName() {
        return name;
    }

    public UploadIDCard setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isIdFront() {
        return idFront;
    }

    public UploadIDCard setIdFront(boolean idFront) {
        this.idFront = idFront;
        return this;
    }

    public String getFileInfo() {
        return fileInfo;
    }

    public UploadIDCard setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
        return this;
    }

    /**
     * Strings that were never set print as null, e.g. name='null', because Java string
     * concatenation turns a null reference into the text null.
     */
    @Override
    public String toString() {
        return "UploadIDCard{" +
                "idFront=" + idFront +
                ", fileInfo='" + fileInfo + '\'' +
                ", idNum='" + idNum + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
