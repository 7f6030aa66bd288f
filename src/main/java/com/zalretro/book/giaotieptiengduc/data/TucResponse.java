/*
 * Wraps the JSON array under the key tuc as WordEntry items; getTuc returns that list, or null
 * when Gson found no such key.
 */
package com.zalretro.book.giaotieptiengduc.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TucResponse {
    @SerializedName("tuc")
    private List<WordEntry> tuc;

    public List<WordEntry> getTuc(){
        return tuc;
    }

    @Override
    public String toString(){
        return "ItemResponse{" +
                ",results = '" + tuc + '\'' +
                "}";
    }
}
