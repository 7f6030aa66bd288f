/*
 * Holds the single string Gson reads from the JSON key text; WordEntry uses it as its phrase.
 */
package com.zalretro.book.giaotieptiengduc.data;

import com.google.gson.annotations.SerializedName;

public class PhraseText {
    @SerializedName("text")
    private String text;

    public String getText(){
        return text;
    }

    @Override
    public String toString(){
        return "ResultsItem{" +
                ",text = '" + text + '\'' +
                "}";
    }
}
