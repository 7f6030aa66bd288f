package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for Firebase Analytics (the service is not rebuilt): events are dropped. The served
 * firebase-analytics 17.0.0 was not used: it brings play-services-basement/-tasks 17 and AndroidX
 * (androidx.collection, legacy-support-core-utils), which clash with the play-services 16 and
 * support library 28 AARs the app is built on, and it needs a FirebaseApp set up from google-services values.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }
}
