/*
 * Holds one string read by Gson from the key text; WordEntry keeps a list of these as its
 * meanings.
 */
package com.zalretro.book.giaotieptiengduc.data;

import com.google.gson.annotations.SerializedName;

public class TextItem {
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
