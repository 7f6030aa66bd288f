/*
 * Checks the TranslateUtils helpers, mostly as plain static calls and some with a Robolectric
 * context. The tests cover accent removal for search, date parsing and grouping into today or
 * yesterday, string lookup by language suffix, and the mapping between list rows and items around
 * ad rows. They also cover version parsing and settings that are saved both to preferences and to
 * the MyApplication singleton.
 */
package com.zalretro.book.giaotieptiengduc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The shared rules of TranslateUtils that the list, search, history and settings screens use. */
@RunWith(RobolectricTestRunner.class)
public class TranslateUtilsTest {

    @Test
    public void searchTextLosesVietnameseAccents() {
        // Each accented letter maps to its plain ASCII base letter, while spaces and punctuation
        // stay as they are.
        assertEquals("Cam on, Viet Nam! Duong", TranslateUtils.removeVietnameseAccents("C\u1EA3m \u01A1n, Vi\u1EC7t Nam! \u0110\u01B0\u1EDDng"));
    }

    @Test
    public void historyDatesAreGroupedAsTodayYesterdayOrADate() {
        Calendar now = Calendar.getInstance();
        // parseLocalDate takes a date with a time as well as a bare yyyy-MM-dd date. isToday and
        // isYesterday compare calendar days, so 08:30 today counts as today.
        String today = String.format("%04d-%02d-%02d 08:30:00", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertTrue(TranslateUtils.isToday(TranslateUtils.parseLocalDate(today)));
        assertFalse(TranslateUtils.isYesterday(TranslateUtils.parseLocalDate(today)));
        now.add(Calendar.DATE, -1);
        String yesterday = String.format("%04d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertTrue(TranslateUtils.isYesterday(TranslateUtils.parseLocalDate(yesterday)));
        assertFalse(TranslateUtils.isToday(TranslateUtils.parseLocalDate(yesterday)));
        // formatDate writes a short month name, the day and the year, so 2019-03-05 becomes "Mar
        // 5, 2019".
        assertEquals("Mar 5, 2019", TranslateUtils.formatDate(TranslateUtils.parseLocalDate("2019-03-05")));
    }

    @Test
    public void stringsAreLookedUpWithTheLanguageSuffix() {
        Context context = RuntimeEnvironment.getApplication();
        // Language 0 looks up the name plus _en and language 1 the bare name, so both resources
        // must exist and differ.
        int english = TranslateUtils.getStringResourceId(context, "today", 0);
        int vietnamese = TranslateUtils.getStringResourceId(context, "today", 1);
        assertEquals(context.getResources().getIdentifier("today_en", "string", context.getPackageName()), english);
        assertEquals(context.getResources().getIdentifier("today", "string", context.getPackageName()), vietnamese);
        assertTrue(english != 0 && vietnamese != 0 && english != vietnamese);
    }

    /** Ad rows sit at positions p > 0 with p % maxItems == 0; every item gets a row of its own. */
    @Test
    public void adSlotsAndItemPositionsAgree() {
        // For each item count up to 100, adjustForGaps maps a row to its item index and addGaps
        // with true maps the item back. Taking maxItems as 10 for the example, rows 0 to 9 are
        // items 0 to 9, row 10 is an ad, and row 11 is item 10.
        int m = Config.maxItems;
        for (int count = 0; count <= 100; count++) {
            // computePageCount gives the total rows including ad rows, and the loop checks that
            // exactly count item rows remain.
            int rows = TranslateUtils.computePageCount(m, count);
            int items = 0;
            for (int p = 0; p < rows; p++) {
                if (p == 0 || p % m != 0) {
                    assertEquals(items, TranslateUtils.adjustForGaps(p));
                    assertEquals(p, TranslateUtils.addGaps(items, true));
                    items++;
                }
            }
            assertEquals(count, items);
        }
        // With false, addGaps returns the index unchanged.
        assertEquals(9, TranslateUtils.addGaps(9, false));
    }

    @Test
    public void versionNamesCompareAsJoinedDigits() {
        // The digits are joined and read as one integer, so 1.2.3 becomes 123.
        assertEquals(123, TranslateUtils.parseVersionCode("1.2.3"));
        assertTrue(TranslateUtils.parseVersionCode("1.0.1") > TranslateUtils.parseVersionCode("1.0.0"));
    }

    @Test
    public void savedSettingsAreStoredAndKeptInTheApplication() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        SharedPreferences prefs = activity.getSharedPreferences("SETING_TRANSLATE_KEY", 0);
        // Each save writes to the SETING_TRANSLATE_KEY preferences and also updates MyApplication,
        // and both are checked below.
        TranslateUtils.saveLanguage(1, activity);
        TranslateUtils.saveReminderTime("07:00", activity);
        TranslateUtils.saveGameCenterUser("p1", "Anna", activity);
        TranslateUtils.saveLeaderboardScore("p1", 1, 40, 3, activity);
        // For player p1, leaderboard 1 is stored under the LEADERBOARD2 keys. The score 55
        // replaces 40, while a rank of -1 keeps the earlier rank 3.
        TranslateUtils.saveLeaderboardScore("p1", 1, 55, -1, activity);

        assertEquals(1, prefs.getInt("SETING_LANGUAGE_KEY", 0));
        assertEquals("07:00", prefs.getString("SETING_TIME_KEY", ""));
        assertEquals("Anna", prefs.getString("GAME_CENTER_USER_NAME", ""));
        assertEquals(55, prefs.getInt("GAME_CENTER_SCORE_LEADERBOARD2", 0));
        assertEquals(3, prefs.getInt("GAME_CENTER_RANK_LEADERBOARD2", 0));
        MyApplication app = MyApplication.getInstance();
        assertEquals(1, app.getSelectedLanguage());
        assertEquals("07:00", app.getReminderTime());
        assertEquals("Anna", app.getPlayerName());
        assertEquals(55, app.getChooseFalseScore());
        assertEquals(3, app.getChooseFalseRank());
    }
}
