/*
 * Lazily builds one shared Retrofit client whose base URL comes from the app.glosbe.url system
 * property or a default, with Gson converting JSON response bodies.
 */
package com.zalretro.book.giaotieptiengduc.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GlosbeApi {
    private static Retrofit glosbeRetrofit = null;

    public static Retrofit getGlosbeRetrofit() {
        if (glosbeRetrofit == null) {
            glosbeRetrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("app.glosbe.url", "https://glosbe.com/gapi_v0_1/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return glosbeRetrofit;
    }
}
