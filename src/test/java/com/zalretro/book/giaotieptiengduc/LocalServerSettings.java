package com.zalretro.book.giaotieptiengduc;

import com.zalretro.book.giaotieptiengduc.api.DropboxApi;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import server.LocalServer;

/**
 * Starts the local replacement server and points every app.* setting at it. The http(s) proxy
 * settings send any other web request (e.g. the Facebook SDK's) to it too, where it fails, so no
 * outside host is called.
 */
final class LocalServerSettings {
    private LocalServerSettings() {
    }

    static int start() throws IOException {
        int port = LocalServer.start();
        String base = "http://127.0.0.1:" + port;
        System.setProperty("app.dropbox.url", base + "/s/");
        System.setProperty("app.glosbe.url", base + "/gapi_v0_1/");
        for (String setting : new String[]{"app.probe", "app.glosbe.probe", "http.proxy", "https.proxy"}) {
            System.setProperty(setting + ".host", "127.0.0.1");
            System.setProperty(setting + ".port", String.valueOf(port));
        }
        return port;
    }

    /** Sets the Dropbox base; DropboxApi keeps the Retrofit first built, so it is built again. */
    static void useDropboxBase(String base) {
        System.setProperty("app.dropbox.url", base);
        ReflectionHelpers.setStaticField(DropboxApi.class, "dropboxRetrofit", null);
    }
}
