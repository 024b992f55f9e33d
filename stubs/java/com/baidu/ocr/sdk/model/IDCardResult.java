package com.baidu.ocr.sdk.model;

/**
 * Stand-in for Baidu OCR's ID-card result: the fields the app reads.
 */
public class IDCardResult extends OcrResponseResult {
    /**
     * Nothing here sets these fields, so each getter returns null; Baidu's SDK fills them from
     * results.
     */
    private String riskType;
    private Word idNumber;
    private Word name;
    private Word issueAuthority;
    private Word signDate;

    public String getRiskType() {
        return riskType;
    }

    public Word getIdNumber() {
        return idNumber;
    }

    public Word getName() {
        return name;
    }

    public Word getIssueAuthority() {
        return issueAuthority;
    }

    public Word getSignDate() {
        return signDate;
    }
}
