package com.baidu.ocr.sdk.model;

/**
 * Stand-in for Baidu OCR's ID-card request: the image and the recognition options.
 */
public class IDCardParams extends OcrRequestParams {
    /**
     * These options are only stored here, while Baidu's SDK sends them with the request.
     */
    private String idCardSide;
    private boolean detectDirection;
    private int imageQuality;
    private boolean detectRisk;

    public void setIdCardSide(String idCardSide) {
        this.idCardSide = idCardSide;
    }

    public void setDetectDirection(boolean detectDirection) {
        this.detectDirection = detectDirection;
    }

    public void setImageQuality(int imageQuality) {
        this.imageQuality = imageQuality;
    }

    public void setDetectRisk(boolean detectRisk) {
        this.detectRisk = detectRisk;
    }
}
