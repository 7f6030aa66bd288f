/*
 * Holds a text range as a start offset and a length. The end is computed rather than stored, so
 * the setters cannot leave it stale.
 */
package com.zalretro.book.giaotieptiengduc.utils;

/**
 * A range of text: start and length (used by TranslateUtils.findOccurrences).
 */
public class BaseModel {
    private int start;
    private int length;

    public BaseModel(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * The end is exclusive: start 4 and length 3 give 7, one past the last character.
     */
    public int getEnd() {
        return start + length;
    }
}
