package com.baidu.ocr.sdk.model;

/**
 * Stand-in for one recognised field of Baidu OCR: its text.
 */
public class Word {
    private final String words;

    public Word(String words) {
        this.words = words;
    }

    @Override
    public String toString() {
        return words;
    }
}
