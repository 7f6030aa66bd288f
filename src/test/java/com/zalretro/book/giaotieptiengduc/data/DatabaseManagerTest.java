/*
 * Exercises DatabaseManager's static calls against the shipped database under Robolectric. Each
 * test first selects language 0 and calls initDatabase. The tests cover category listing, paged
 * and category-filtered phrase reads, search in English or accent-free Vietnamese, favourite and
 * history flags, the insert-update-delete cycle of a user phrase, daily learning rows, and random
 * picks that skip given phrases. The asserted counts come from the bundled data: 8 categories, 42
 * phrases, 5 in category 2. Changing that data means changing these numbers.
 */
package com.zalretro.book.giaotieptiengduc.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.model.entity.Category;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The data jobs on the shipped database, through DatabaseManager. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Language 0 must be set before any query, because search and ordering follow the selected
        // language; under it the paging test expects order by the English text.
        MyApplication.getInstance().setSelectedLanguage(0);
        DatabaseManager.initDatabase(context);
    }

    @Test
    public void categoriesComeWithIconNamesWithoutSuffix() {
        ArrayList<Category> categories = DatabaseManager.getCategories(context);
        // Each icon name must already have its .png suffix stripped so it resolves as a drawable
        // id; getIdentifier returns 0 when no resource of that name exists.
        assertEquals(8, categories.size());
        for (Category category : categories) {
            assertFalse(category.icon.endsWith(".png"));
            assertTrue(context.getResources().getIdentifier(category.icon, "drawable", context.getPackageName()) != 0);
        }
    }

    @Test
    public void phrasesArePagedAndSortedByTheLanguage() {
        // The arguments are page index and page size. Page 0 of size 30 holds rows 0 to 29 and
        // page 1 holds the remaining 12, so the table has 42 phrases in all.
        ArrayList<Phrase> first = DatabaseManager.getPhrasesPage(context, 0, 30);
        ArrayList<Phrase> second = DatabaseManager.getPhrasesPage(context, 1, 30);
        assertEquals(30, first.size());
        assertEquals(12, second.size());
        assertTrue(first.get(0).english.compareTo(first.get(29).english) < 0);
        // The order carries across pages: the last row of page 0 sorts before the first row of
        // page 1, so every page must use the same sort.
        assertTrue(first.get(29).english.compareTo(second.get(0).english) < 0);
        // Category 2 holds five phrases, and the first by English text is the Berlin ticket line.
        ArrayList<Phrase> travel = DatabaseManager.getPhrasesByCategory(context, 2, 0, 30);
        assertEquals(5, travel.size());
        assertEquals("A ticket to Berlin, please.", travel.get(0).english);
    }

    @Test
    public void searchUsesEnglishOrAccentFreeVietnamese() {
        // The second argument picks the search language. With 0 the query is matched against
        // English; with 1 it is matched against Vietnamese with accents removed, so the plain
        // query "o dau" finds four rows and "station" finds none.
        ArrayList<Phrase> english = DatabaseManager.searchPhrases(context, 0, 0, 30, "station");
        assertEquals(1, english.size());
        assertEquals("Wo ist der Bahnhof?", english.get(0).german);
        ArrayList<Phrase> vietnamese = DatabaseManager.searchPhrases(context, 1, 0, 30, "o dau");
        assertEquals(4, vietnamese.size());
        assertEquals(0, DatabaseManager.searchPhrases(context, 1, 0, 30, "station").size());
    }

    @Test
    public void favoritesAndHistoryAreMarkedListedAndCleared() {
        // Phrases 1 and 4 are shipped ids. The flags are passed as 1 to set and 0 to clear.
        Phrase hello = DatabaseManager.getPhraseById(context, 1);
        Phrase thanks = DatabaseManager.getPhraseById(context, 4);
        DatabaseManager.setFavorite(context, hello, 1);
        DatabaseManager.setHistory(context, thanks, 1);
        // Two different phrases in history give two history rows. The favourite flag also shows on
        // a fresh read by id, so setFavorite changes the stored row and not only the passed
        // object.
        DatabaseManager.setHistory(context, hello, 1);
        assertEquals(1, DatabaseManager.getFavoritePhrases(context, 0, 30).size());
        assertEquals(2, DatabaseManager.getHistoryPhrases(context, 0, 30).size());
        assertEquals(1, DatabaseManager.getPhraseById(context, 1).favorite);

        DatabaseManager.setFavorite(context, hello, 0);
        assertEquals(0, DatabaseManager.getFavoritePhrases(context, 0, 30).size());
        DatabaseManager.setFavorite(context, thanks, 1);
        // Both clear calls empty their lists whichever phrases were flagged.
        DatabaseManager.clearFavorites(context);
        DatabaseManager.clearHistory(context);
        assertEquals(0, DatabaseManager.getFavoritePhrases(context, 0, 30).size());
        assertEquals(0, DatabaseManager.getHistoryPhrases(context, 0, 30).size());
    }

    @Test
    public void ownPhraseIsAddedFoundEditedAndDeleted() {
        Phrase own = new Phrase();
        // Id 7001 and category 30 hold no shipped rows, as the zero count after deletion shows;
        // the random test expects category 30 to be skipped.
        own.phraseId = 7001;
        own.german = "Ich lerne Deutsch.";
        own.english = "I am learning German.";
        own.vietnamese = "";
        own.categoryId = 30;
        // insertPhrase returns a positive value on success. phraseExists needs both the German and
        // the English text to match.
        assertTrue(DatabaseManager.insertPhrase(context, own) > 0);
        assertTrue(DatabaseManager.phraseExists(context, "Ich lerne Deutsch.", "I am learning German."));
        assertFalse(DatabaseManager.phraseExists(context, "Ich lerne Deutsch.", "Something else"));
        assertEquals(1, DatabaseManager.getPhrasesByCategory(context, 30, 0, 30).size());

        own.english = "I learn German.";
        // updatePhrase finds the row by phraseId, so the English text changes while the German
        // text stays.
        DatabaseManager.updatePhrase(context, own);
        Phrase stored = DatabaseManager.getPhraseById(context, 7001);
        assertEquals("I learn German.", stored.english);
        assertEquals("Ich lerne Deutsch.", stored.german);

        DatabaseManager.deletePhrase(context, stored);
        // A deleted id reads back as null rather than as an empty Phrase.
        assertNull(DatabaseManager.getPhraseById(context, 7001));
        assertEquals(0, DatabaseManager.getPhrasesByCategory(context, 30, 0, 30).size());
    }

    @Test
    public void dailyLearningMakesTodayAndYesterdayOnceADay() {
        DatabaseManager.generateDailyLearning(context, 5);
        // A second call on the same day still leaves ten rows, five each for today and yesterday,
        // so the call must not add rows twice.
        DatabaseManager.generateDailyLearning(context, 5);
        ArrayList<LearningData> rows = DatabaseManager.getLearningHistory(context, 0, 30);
        assertEquals(10, rows.size());
        // Rows come newest first by their createdLearningTime strings.
        assertTrue(rows.get(0).createdLearningTime.compareTo(rows.get(9).createdLearningTime) > 0);
        LearningData first = rows.get(0);
        first.isListen = 1;
        // Only the listen flag is written back. Each row also carries its Phrase, and that
        // Phrase's id equals phraseId.
        DatabaseManager.updateLearningListened(context, first);
        assertEquals(1, DatabaseManager.getLearningHistory(context, 0, 30).get(0).isListen);
        assertEquals(first.phraseId, first.phrase.phraseId);
    }

    @Test
    public void randomPicksSkipExcludedAndOwnPhrases() {
        ArrayList<Phrase> excluded = DatabaseManager.getPhrasesByCategory(context, 1, 0, 30);
        ArrayList<Phrase> picks = DatabaseManager.getRandomPhrasesExcluding(context, -1, 0, 40, excluded);
        // The result size is set by the phrases left after exclusion, not by the 40 asked for: 42
        // minus the excluded category-1 phrases.
        assertEquals(42 - excluded.size(), picks.size());
        for (Phrase phrase : picks) {
            assertTrue(phrase.categoryId != 1 && phrase.categoryId != 30);
        }
    }
}
