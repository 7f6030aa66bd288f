/*
 * Holds a pair of strings that Gson reads from the keys first and second. ExamplesResponse gathers
 * these into its examples list, and toString prints both.
 */
package com.zalretro.book.giaotieptiengduc.data;

import com.google.gson.annotations.SerializedName;

public class WordPair {
    @SerializedName("first")
    private String first;

    @SerializedName("second")
    private String second;

    public String getFirst(){
        return first;
    }

    public String getSecond(){
        return second;
    }

    @Override
    public String toString(){
        return "ResultsItem{" +
                "first = '" + first + '\'' +
                ",second = '" + second + '\'' +
                "}";
    }
}
