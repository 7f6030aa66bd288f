/*
 * Checks three side screens: the about page, the language picker and the in-app web page. Each
 * test sets the chosen language on MyApplication, then starts the activity through its full
 * lifecycle with start. It then checks texts, finishing, saved preferences, the last broadcast, or
 * the web page and banner.
 */
package com.zalretro.book.giaotieptiengduc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.zalretro.book.giaotieptiengduc.listener.LinkWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so its views and click
     * handlers exist before the test looks them up.
     */
    static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /**
     * Returns the action of the newest broadcast sent by the application. It throws if nothing was
     * sent.
     */
    static String lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheTextsOfTheChosenLanguageAndGoesBack() {
        // Language 1 is set before start, because the screen picks its texts when it is created.
        MyApplication.getInstance().setSelectedLanguage(1);
        AboutActivity about = start(AboutActivity.class);
        assertEquals(about.getString(R.string.title_information), text(about, R.id.textView_title_detail));
        assertEquals(about.getString(R.string.intro_book_one), text(about, R.id.textView_content_info));
        about.findViewById(R.id.backButton).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void languageDoneSavesTheNewChoiceBroadcastsAndCloses() {
        MyApplication.getInstance().setSelectedLanguage(0);
        LanguageActivity language = start(LanguageActivity.class);
        assertEquals(language.getString(R.string.title_english_en), text(language, R.id.textView_flag1));
        assertEquals(View.VISIBLE, language.findViewById(R.id.check_menu1).getVisibility());
        // Pressing done without changing the choice leaves the screen open.
        language.findViewById(R.id.doneButton_language).performClick();
        assertFalse(language.isFinishing());

        // Picking row 2 moves the check away from row 1. Done then saves index 1 in the
        // preferences, updates MyApplication, broadcasts the change and finishes.
        language.findViewById(R.id.row_menu2).performClick();
        assertEquals(View.GONE, language.findViewById(R.id.check_menu1).getVisibility());
        language.findViewById(R.id.doneButton_language).performClick();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1, app.getSharedPreferences("SETING_TRANSLATE_KEY", 0).getInt("SETING_LANGUAGE_KEY", -1));
        assertEquals(1, MyApplication.getInstance().getSelectedLanguage());
        assertEquals("UPDATE_LANGUAGE_BROADCAST_KEY", lastBroadcast());
        assertTrue(language.isFinishing());
    }

    @Test
    public void webviewKeepsThePageInsideAndAddsTheBanner() {
        // With language 0 the page opened is the English one, and link handling stays in the
        // WebView through LinkWebViewClient. The banner container gets an AdView as its first
        // child.
        MyApplication.getInstance().setSelectedLanguage(0);
        WebviewActivity page = start(WebviewActivity.class);
        WebView webView = page.findViewById(R.id.webView_custom);
        assertEquals("https://www.facebook.com/ExamplePageEn/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof LinkWebViewClient);
        LinearLayout banner = page.findViewById(R.id.banner_container_facebook);
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }
}
