/*
 * Robolectric tests of the list adapters, each bound to a RecyclerView with a LinearLayoutManager
 * inside an empty activity. Listeners are dynamic proxies that log each call as its method name
 * plus its Integer arguments into calls, so tests assert on strings such as "onRowClick 10 11".
 * Layout is forced by hand at 720 by 8000 pixels, so rows far down still have view holders and can
 * be read or clicked by adapter position. After any data change a test lays out again before
 * looking rows up.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.data.AppResult;
import com.zalretro.book.giaotieptiengduc.data.WordEntry;
import com.zalretro.book.giaotieptiengduc.data.WordPair;
import com.zalretro.book.giaotieptiengduc.listener.DoneCallback;
import com.zalretro.book.giaotieptiengduc.listener.PageListener;
import com.zalretro.book.giaotieptiengduc.listener.ResultListener;
import com.zalretro.book.giaotieptiengduc.listener.SwipeListener;
import com.zalretro.book.giaotieptiengduc.listener.ValueListener;
import com.zalretro.book.giaotieptiengduc.listener.ViewEventListener;
import com.zalretro.book.giaotieptiengduc.model.entity.Category;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.zalretro.book.giaotieptiengduc.views.AdLoaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The lists as the phrase list, history, learning, drawer and dictionary screens feed them. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    private Activity activity;
    private RecyclerView list;
    /**
     * One log shared by every proxy from record; tests clear it when they compare an exact
     * sequence of calls.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // Language 0 is set before any adapter binds, and texts are compared with the _en string
        // resources.
        MyApplication.getInstance().setSelectedLanguage(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is built in code and made the content view, so it has a parent and a window to
        // lay out in.
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
    }

    @Test
    public void phraseListPutsAnAdRowAfterEveryTenRowsOnceAdsLoad() {
        ArrayList<Phrase> phrases = new ArrayList<>();
        for (int i = 0; i < 12; i++) phrases.add(phrase("Phrase " + i));
        AdRecyclerAdapter adapter = new AdRecyclerAdapter(activity, phrases);
        adapter.setClickListener(record(ViewEventListener.class));
        adapter.setStatusListener(record(PageListener.class));
        show(adapter);
        // Before ads load, the count equals the 12 phrases.
        assertEquals(12, adapter.getItemCount());

        // Once the ads report ready (logged as onAdsReady 2), one ad row sits at position 10,
        // after ten phrase rows. So 12 phrases give 13 rows, phrase 9 stays at 9, and position 11
        // shows phrase 10 numbered "11. ".
        adapter.loadStartAppAds();
        shadowOf(Looper.getMainLooper()).idle();
        layout();
        assertTrue(calls.contains("onAdsReady 2"));
        assertEquals(13, adapter.getItemCount());
        assertEquals("Phrase 9", text(9, R.id.mainText));
        assertNotNull(row(10).findViewById(R.id.btnInstallApp));
        assertEquals("11. ", text(11, R.id.sttText));
        // Clicking position 11 logs 10 and 11, the phrase index and the adapter position, which
        // differ by the ad row above.
        row(11).findViewById(R.id.rowFG).performClick();
        assertTrue(calls.contains("onRowClick 10 11"));

        // With phrases 9 to 11 removed and a refresh, 9 phrases give 9 rows and no ad row is left.
        phrases.subList(9, 12).clear();
        adapter.refresh();
        layout();
        assertEquals(9, adapter.getItemCount());
        assertEquals("Phrase 8", text(8, R.id.mainText));
    }

    @Test
    public void phraseListBannersLoadAgainAfterAClearAndAWrappedBannerShowsInItsRow() {
        ArrayList<Phrase> phrases = new ArrayList<>();
        for (int i = 0; i < 60; i++) phrases.add(phrase("Phrase " + i));
        AdRecyclerAdapter adapter = new AdRecyclerAdapter(activity, phrases);
        adapter.setClickListener(record(ViewEventListener.class));
        adapter.setStatusListener(record(PageListener.class));
        show(adapter);
        // Load, clear and load again: the second load alone logs just onAdsReady 0, so a clear
        // does not stop banners from loading again.
        adapter.loadBannerAds();
        shadowOf(Looper.getMainLooper()).idle();
        adapter.clearBannerAds();
        calls.clear();
        adapter.loadBannerAds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onAdsReady 0"), calls);

        // 5 banners for the slots at 10, 20, ... 60: the slot at 60 wraps to the banner of row 10
        layout();
        assertTrue(((ViewGroup) row(60).findViewById(R.id.banner_row_admob)).getChildAt(0) instanceof AdView);

        // a loader used a second time reports its second batch too
        AdLoaderView loader = new AdLoaderView(activity);
        // Both loads on the same loader report onItems. They follow the onAdsReady 0 still in
        // calls from the adapter.
        loader.loadAds(2, "unit", record(ResultListener.class));
        shadowOf(Looper.getMainLooper()).idle();
        loader.loadAds(2, "unit", record(ResultListener.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onAdsReady 0", "onItems", "onItems"), calls);
    }

    @Test
    public void historyNumbersRowsAcrossDaysCollapsesAndLoadsMore() {
        // Two days: "Good morning" and "Thank you" today, then "Goodbye" and a null yesterday,
        // where the null stands for the loading row.
        ArrayList<ArrayList> days = lists(new ArrayList(Arrays.asList(phrase("Good morning"), phrase("Thank you"))),
                new ArrayList(Arrays.asList(phrase("Goodbye"), null)));
        CollapsibleSectionAdapter adapter = new CollapsibleSectionAdapter(new ArrayList<>(Arrays.asList("Today", "Yesterday")), days, activity);
        adapter.setListener(record(ViewEventListener.class));
        adapter.setLoadMoreListener(record(DoneCallback.class));
        show(adapter);

        // 8 rows, because each section has its header and one more row before its items. Numbering
        // runs on across days, so "Goodbye" at position 6 shows "3. ".
        assertEquals(8, adapter.getItemCount());
        assertEquals("Today", text(0, R.id.textView));
        assertEquals("Good morning", text(2, R.id.mainText));
        assertEquals("3. ", text(6, R.id.sttText));
        // The null item shows the loading text, and binding it logs onLoadMore.
        assertEquals(activity.getString(R.string.title_loading_en), text(7, R.id.txtLoadmore));
        assertTrue(calls.contains("onLoadMore"));
        // Clicking position 6 logs 2 and 0. locatePosition(2) maps to section 1, item 0, given
        // back as Strings in a map.
        row(6).findViewById(R.id.rowFG).performClick();
        assertTrue(calls.contains("onRowClick 2 0"));
        assertEquals("1", adapter.locatePosition(2).get("sectionIndex"));
        assertEquals("0", adapter.locatePosition(2).get("itemIndex"));

        // Tapping the Today header collapses section 0 and drops its two items: 8 rows become 6,
        // and "Goodbye" moves from 6 to 4.
        row(0).findViewById(R.id.id_header_item_view).performClick();
        layout();
        assertTrue(adapter.isSectionCollapsed(0));
        assertEquals(6, adapter.getItemCount());
        assertEquals("Goodbye", text(4, R.id.mainText));
    }

    @Test
    public void learningDayHeaderCountsFinishedPhrasesWithoutTheLoadingRow() {
        // learning(english, listened, written): an entry counts as finished only with both flags
        // at 1. Today has one of two finished, and Yesterday has one of one, since the loading
        // null is not counted.
        ArrayList<ArrayList> days = lists(new ArrayList(Arrays.asList(learning("Hello", 1, 1), learning("Thanks", 1, 0))),
                new ArrayList(Arrays.asList(learning("Bye", 1, 1), null)));
        SectionedLearningAdapter adapter = new SectionedLearningAdapter(new ArrayList(Arrays.asList("Today", "Yesterday")), days, activity);
        show(adapter);

        String finished = activity.getString(R.string.title_finish_en);
        assertEquals(finished + " (1/2)", text(0, R.id.subDate));
        // The check button is hidden while a day is unfinished (Today, 1/2) and shown when all are
        // done (Yesterday, 1/1).
        assertEquals(View.GONE, row(0).findViewById(R.id.checkButton).getVisibility());
        assertEquals("Thanks", text(3, R.id.mainText));
        assertEquals(finished + " (1/1)", text(4, R.id.subDate));
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.checkButton).getVisibility());

        // Collapsing Yesterday drops its phrase and its loading row: 8 rows become 6.
        row(4).findViewById(R.id.id_header_item_view).performClick();
        assertTrue(adapter.isSectionCollapsed(1));
        assertEquals(6, adapter.getItemCount());
    }

    @Test
    public void drawerShowsCategoriesMenusAndSuggestions() {
        Category category = new Category();
        category.english = "Greetings";
        category.vietnamese = "Ch\u00e0o h\u1ecfi";
        category.icon = "icon_difference";
        Map<String, Object> title = new HashMap<>();
        title.put("TITLE_KEY", "Topics");
        Map<String, Object> items = new HashMap<>();
        items.put("CATEGORY_KEY", new ArrayList<>(Arrays.asList(category)));
        // Three sections: the topics section built from the category list, then the main menu and
        // the settings menu made by TranslateUtils for language 0.
        ArrayList menu = new ArrayList(Arrays.asList(new ArrayList(Arrays.asList(title, items)),
                TranslateUtils.buildMainMenu(activity, 0), TranslateUtils.buildSettingsMenu(activity, 0, true)));
        // The application's context is set to this activity before the adapter is built.
        MyApplication.getInstance().setAppContext(activity);
        StickyMenuAdapter adapter = new StickyMenuAdapter(menu, activity, 0);
        adapter.setListener(record(SwipeListener.class));
        show(adapter);

        assertEquals("Topics", text(0, R.id.textView));
        assertEquals(activity.getString(R.string.nav_header_subtitle_en), text(0, R.id.header_subtitle_View));
        assertEquals("Greetings", text(2, R.id.textView));
        // Clicking the category's icon row logs onMenuItemClick 0 0.
        row(2).findViewById(R.id.rowTitleIconView).performClick();
        assertTrue(calls.contains("onMenuItemClick 0 0"));
        // section 1 row 3: the chosen online dictionary
        assertEquals(TranslateUtils.getTranslatorLinks().get(0).get("NAME_KEY"), text(8, R.id.select_translate_titleView));
        row(8).findViewById(R.id.select_translate_View).performClick();
        // Only the leading section index 1 of the dictionary call is checked.
        assertTrue(calls.get(calls.size() - 1).startsWith("onTranslatorClick 1 "));

        // A section with one app parsed from JSON adds three rows (its header, one more row and
        // the app), so the app's name is at before + 2.
        int before = adapter.getItemCount();
        AppResult app = new Gson().fromJson("{\"trackName\":\"Learn Spanish\",\"primaryGenreName\":\"Education\",\"artworkUrl512\":\"http://127.0.0.1:9/a.png\"}", AppResult.class);
        adapter.addSection(new ArrayList<>(Arrays.asList(app)), "Suggestions");
        // The new section is the fourth, index 3, and the list is told of it before laying out
        // again.
        adapter.notifySectionInserted(3);
        layout();
        assertEquals(before + 3, adapter.getItemCount());
        assertEquals("Suggestions", text(before, R.id.textView));
        assertEquals("Learn Spanish", text(before + 2, R.id.textView));
    }

    @Test
    public void learningLoadingRowAsksForTheNextBatchOnceUntilItArrives() {
        // One Today section: header, one more row, "Hello", and the loading null at position 3.
        SectionedLearningAdapter adapter = new SectionedLearningAdapter(new ArrayList(Arrays.asList("Today")),
                lists(new ArrayList(Arrays.asList(learning("Hello", 0, 0), null))), activity);
        adapter.setLoadMoreListener(record(DoneCallback.class));
        show(adapter);
        // Rebinding the loading row does not ask again; only after resetLoading does a rebind log
        // a second onLoadMore.
        adapter.notifyItemChanged(3);
        layout();
        assertEquals(Arrays.asList("onLoadMore"), calls);
        adapter.resetLoading();
        adapter.notifyItemChanged(3);
        layout();
        assertEquals(Arrays.asList("onLoadMore", "onLoadMore"), calls);
    }

    @Test
    public void drawerReminderAndDictionaryRowsPassTheirRowInTheSettingsSection() {
        MyApplication.getInstance().setAppContext(activity);
        // reminder on: its interval row shows
        MyApplication.getInstance().setSchedulerIndex(0);
        MyApplication.getInstance().setReminderTime("20:00");
        Map<String, Object> title = new HashMap<>();
        title.put("TITLE_KEY", "Topics");
        Map<String, Object> items = new HashMap<>();
        items.put("CATEGORY_KEY", new ArrayList<>());
        ArrayList menu = new ArrayList(Arrays.asList(new ArrayList(Arrays.asList(title, items)), TranslateUtils.buildMainMenu(activity, 0)));
        StickyMenuAdapter adapter = new StickyMenuAdapter(menu, activity, 0);
        adapter.setListener(record(SwipeListener.class));
        show(adapter);

        // section 1 starts at position 2: row 0 (the reminder) is at 4, row 3 (the dictionary) at 7
        row(4).findViewById(R.id.select_translate_View).performClick();
        row(4).findViewById(R.id.select_translate_titleView).performClick();
        row(7).findViewById(R.id.select_translate_View).performClick();
        assertEquals(Arrays.asList("onReminderClick 1 0", "onReminderClick 1 0", "onTranslatorClick 1 3"), calls);
    }

    @Test
    public void dictionaryRowsReportFlatSectionAndItemIndexes() {
        Gson gson = new Gson();
        // One word with two meanings and two sentence pairs, each parsed from JSON by Gson.
        WordEntry word = gson.fromJson("{\"phrase\":{\"text\":\"Haus\"},\"meanings\":[{\"text\":\"house\"},{\"text\":\"home\"}]}", WordEntry.class);
        WordPair first = gson.fromJson("{\"first\":\"Guten Tag\",\"second\":\"Good day\"}", WordPair.class);
        WordPair second = gson.fromJson("{\"first\":\"Danke\",\"second\":\"Thanks\"}", WordPair.class);
        DictionaryAdapter adapter = new DictionaryAdapter(new ArrayList<String>(), new ArrayList<ArrayList>(), activity);
        adapter.setListener(record(ValueListener.class));
        adapter.setData(new ArrayList<>(Arrays.asList("Words", "Sentences")), lists(new ArrayList(Arrays.asList(word)), new ArrayList(Arrays.asList(first, second))));
        adapter.notifyAllSectionsDataSetChanged();
        show(adapter);

        // 7 rows: two sections, each with a header and one more row, plus three items; "Sentences"
        // heads position 3.
        assertEquals(7, adapter.getItemCount());
        // A word row shows a bullet before "Haus" and its meanings joined by newlines. A pair row
        // shows its second text after a bullet.
        assertEquals("\u2022 Haus", text(2, R.id.textView_TitlePhrase));
        assertEquals("house\nhome", text(2, R.id.textView_MeanPhrase));
        assertEquals("Sentences", text(3, R.id.textView));
        assertEquals("\u2022 Good day", text(5, R.id.textView_MeanPhrase));
        // Clicking position 6, the second sentence of section 1, logs the three integers 2 1 1.
        row(6).findViewById(R.id.view_item_row).performClick();
        assertTrue(calls.contains("onRowClick 2 1 1"));

        // Null titles and data leave the adapter with zero rows.
        adapter.setData(null, null);
        adapter.notifyAllSectionsDataSetChanged();
        assertEquals(0, adapter.getItemCount());
    }

    /**
     * Minimal phrase: the given English text and a fixed German text, with every other field at
     * its default.
     */
    private static Phrase phrase(String english) {
        Phrase phrase = new Phrase();
        phrase.english = english;
        phrase.german = "Deutsch";
        return phrase;
    }

    /**
     * Learning entry with the given listen and write flags around a minimal phrase.
     */
    private static LearningData learning(String english, int listened, int written) {
        LearningData data = new LearningData();
        data.phrase = phrase(english);
        data.isListen = listened;
        data.isWrite = written;
        return data;
    }

    /**
     * Wraps sections into the raw list of lists the sectioned adapters take.
     */
    private static ArrayList<ArrayList> lists(ArrayList... sections) {
        return new ArrayList<>(Arrays.asList(sections));
    }

    /** A listener that writes "method intArgs..." for each call. */
    private <T> T record(Class<T> type) {
        // Proxy for any listener interface. Each call logs its name followed by its Integer
        // arguments in order, skips arguments of other types and returns null. args is null for
        // methods without parameters, hence the empty array.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof Integer) call.append(' ').append(arg);
            }
            calls.add(call.toString());
            return null;
        }));
    }

    /**
     * Attaches the adapter and lays out at once, so holders exist for the first reads.
     */
    private void show(RecyclerView.Adapter adapter) {
        list.setAdapter(adapter);
        layout();
    }

    /**
     * Measures and lays out at exactly 720 by 8000 pixels so even position 60 gets a bound holder.
     * It must run again after data changes before rows are looked up.
     */
    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 8000);
    }

    /**
     * Bound row view at an adapter position; it throws NullPointerException if that position has
     * no holder laid out.
     */
    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }
}
