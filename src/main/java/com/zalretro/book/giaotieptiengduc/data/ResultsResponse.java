/*
 * Wraps the JSON results array, which Gson maps to AppResult items; getResults returns the list
 * itself, or null when the key is missing.
 */
package com.zalretro.book.giaotieptiengduc.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResultsResponse {
    @SerializedName("results")
    private List<AppResult> results;

    public List<AppResult> getResults(){
        return results;
    }

    @Override
    public String toString(){
        return "ItemResponse{" +
                    ",results = '" + results + '\'' +
                    "}";
        }
}
