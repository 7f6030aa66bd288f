/*
 * Lazily builds one shared Retrofit client whose base URL comes from the app.dropbox.url system
 * property or a default, with Gson converting JSON response bodies.
 */
package com.zalretro.book.giaotieptiengduc.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DropboxApi {
    private static Retrofit dropboxRetrofit = null;

    public static Retrofit getDropboxRetrofit() {
        if (dropboxRetrofit == null) {
            dropboxRetrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("app.dropbox.url", "https://dl.dropbox.com/s/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return dropboxRetrofit;
    }
}
