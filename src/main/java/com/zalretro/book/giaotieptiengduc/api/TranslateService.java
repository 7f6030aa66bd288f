/*
 * Declares the Retrofit HTTP calls: two fixed-file downloads, one returned as a raw body and one
 * parsed into suggestions, plus two JSON translation queries that each take a source language, a
 * target language and a phrase.
 */
package com.zalretro.book.giaotieptiengduc.api;

import com.zalretro.book.giaotieptiengduc.data.ExamplesResponse;
import com.zalretro.book.giaotieptiengduc.data.ResultsResponse;
import com.zalretro.book.giaotieptiengduc.data.TucResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TranslateService {

    @GET("lsigmo9x89mxqd3/update_app_tiengduc_android_bussiness.txt")
    Call<ResponseBody> getUpdateInfo();

    @GET("d3bgn5107eickuz/suggest_2.txt?dl=1")
    Call<ResultsResponse> getSuggestions();

    /**
     * encoded = true sends from, dest and phrase exactly as given, so callers must URL-encode the
     * phrase themselves; format, page and pretty are fixed in the path.
     */
    @GET("translate?format=json&page=1&pretty=true")
    Call<TucResponse> translate(@Query(value = "from", encoded = true) String from,
                                @Query(value = "dest", encoded = true) String dest,
                                @Query(value = "phrase", encoded = true) String phrase);

    @GET("tm?format=json&pretty=true")
    Call<ExamplesResponse> translateWithTm(@Query(value = "from", encoded = true) String from,
                                           @Query(value = "dest", encoded = true) String dest,
                                           @Query(value = "phrase", encoded = true) String phrase);
}
