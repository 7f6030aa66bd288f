/*
 * Receives the speech recognizer's language-details result broadcast. It keeps the preferred
 * language and the list of supported tags, then hands itself to the listener so the caller can use
 * getSupportedLanguage. Before that callback the list is null, and every lookup returns null.
 */
package com.zalretro.book.giaotieptiengduc.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import com.zalretro.book.giaotieptiengduc.listener.ReceiverListener;

import java.util.List;
import java.util.Locale;

/**
 * Result receiver of the recognizer's language details (ACTION_GET_LANGUAGE_DETAILS).
 */
public class LanguageDetailsChecker extends BroadcastReceiver {
    private final ReceiverListener listener;
    private String languagePreference;
    private List<String> supportedLanguages;

    public LanguageDetailsChecker(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passing true gives an empty bundle when the result has no extras, so the two reads below
        // yield null instead of failing.
        Bundle results = getResultExtras(true);
        languagePreference = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
        supportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
        listener.onReceiverRegistered(this);
    }

    /**
     * The recognizer's own tag for the locale ("de_DE" and "de-DE" both match "de-DE"), or null.
     */
    public String getSupportedLanguage(Locale locale) {
        if (supportedLanguages == null) {
            return null;
        }
        // Locale.toString joins with an underscore, so new Locale("de", "DE") becomes "de_DE" and
        // then "de-DE". The match below ignores case.
        String wanted = locale.toString().replace('_', '-');
        for (String language : supportedLanguages) {
            if (language.equalsIgnoreCase(wanted)) {
                return language;
            }
        }
        return null;
    }
}
