/*
 * Holds one app record that Gson fills from the keys bundleId, trackName, primaryGenreName and
 * artworkUrl512, plus a selected flag read and written through its own accessors.
 */
package com.zalretro.book.giaotieptiengduc.data;

import com.google.gson.annotations.SerializedName;

public class AppResult {
    @SerializedName("bundleId")
    private String bundleId;

    @SerializedName("trackName")
    private String trackName;

    @SerializedName("primaryGenreName")
    private String primaryGenreName;

    @SerializedName("artworkUrl512")
    private String artworkUrl512;

    /**
     * Has no SerializedName; it changes only through setSelected.
     */
    private boolean selected;

    public String getBundleId(){
        return bundleId;
    }

    public String getTrackName(){
        return trackName;
    }

    public String getPrimaryGenreName(){
        return primaryGenreName;
    }

    /**
     * Returns artworkUrl512; the getter name leaves out the number.
     */
    public String getArtworkUrl(){
        return artworkUrl512;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The debug text labels trackName as name, primaryGenreName as genre and artworkUrl512 as
     * artworkurl.
     */
    @Override
    public String toString(){
        return "ResultsItem{" +
                "bundleId = '" + bundleId + '\'' +
                ",name = '" + trackName + '\'' +
                ",genre = '" + primaryGenreName + '\'' +
                ",artworkurl = '" + artworkUrl512 + '\'' +
                "}";
    }
}
