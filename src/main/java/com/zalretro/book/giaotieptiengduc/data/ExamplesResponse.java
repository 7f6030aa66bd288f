/*
 * Wraps the list under the JSON key examples, which Gson fills with WordPair entries; getExamples
 * returns that list itself, or null when the key is absent.
 */
package com.zalretro.book.giaotieptiengduc.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExamplesResponse {
    @SerializedName("examples")
    private List<WordPair> examples;

    public List<WordPair> getExamples(){
        return examples;
    }

    @Override
    public String toString(){
        return "ItemResponse{" +
                ",results = '" + examples + '\'' +
                "}";
    }
}
