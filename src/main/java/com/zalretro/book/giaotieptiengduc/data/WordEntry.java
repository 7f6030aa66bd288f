/*
 * Maps one entry of the tuc list: an id string, a list of meaning texts and a phrase object, each
 * read by Gson from its named key.
 */
package com.zalretro.book.giaotieptiengduc.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WordEntry {
    @SerializedName("meaningId")
    private String meaningId;
    /**
     * Public, and also returned by getMeanings; meaningId has no getter and shows only in
     * toString.
     */
    @SerializedName("meanings")
    public List<TextItem> meanings;
    @SerializedName("phrase")
    private PhraseText phrase;

    public List<TextItem> getMeanings(){
        return meanings;
    }

    public PhraseText getPhrase() {
        return phrase;
    }

    @Override
    public String toString(){
        return "ResultsItem{" +
                "meaningId = '" + meaningId + '\'' +
                ",meanings = '" + meanings + '\'' +
                ",phrase = '" + phrase + '\'' +
                "}";
    }
}
