package com.zalretro.book.giaotieptiengduc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.darwindeveloper.horizontalscrollmenulibrary.custom_views.HorizontalScrollMenuView;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Starts the main screen as the app does (local server, installed database) and drives its tabs. */
final class TabsTestSupport {
    private TabsTestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void startServerAndDatabase() throws Exception {
        LocalServerSettings.start();
        DatabaseManager.initDatabase(app());
    }

    static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        idle();
        // the overlay-permission request of the dictionary bubble (on by default)
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Idles the main looper until the condition holds: AsyncTasks and scheduled steps run on worker threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** True once no thread of the default thread factory, as the one-shot timer pools use, is alive that was not in before. */
    static boolean noNewPoolThread(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-"));
    }

    static void showTab(MainActivity main, int navigationId) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(navigationId);
        idle();
    }

    /** Taps a tab of a horizontal menu. */
    static void tapMenu(HorizontalScrollMenuView menu, int position) {
        ViewGroup row = (ViewGroup) ((ViewGroup) menu.getChildAt(0)).getChildAt(0);
        row.getChildAt(position).performClick();
        idle();
    }

    /** Scrolls the row into view, lets the list lay out, and returns its holder. */
    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Swipes the row left with a finger, then taps the option the swipe uncovered. */
    static void swipeAndTap(RecyclerView list, View row, int optionId) {
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, row.getWidth() - 5, y);
        for (float x = row.getWidth() - 25; x > 5; x -= 20) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, 5, y);
        idle();
        View option = row.findViewById(optionId);
        Rect rect = new Rect();
        option.getDrawingRect(rect);
        list.offsetDescendantRectToMyCoords(option, rect);
        touch(list, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        touch(list, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Whether the rows hold the phrase (by id). */
    static boolean contains(List<Phrase> rows, Phrase phrase) {
        for (Phrase row : rows) {
            if (row.phraseId == phrase.phraseId) {
                return true;
            }
        }
        return false;
    }

    static String text(String base) {
        return app().getString(app().getResources().getIdentifier(base + "_en", "string", app().getPackageName()));
    }

    /** Fills the add/edit popup's German and translation fields and taps Save. */
    static void save(MainActivity main, String german, String translation) {
        View popup = main.addPhrasePopup.getContentView();
        ((EditText) popup.findViewById(R.id.tf_ChineseName)).setText(german);
        ((EditText) popup.findViewById(R.id.tf_VietnameseName)).setText(translation);
        popup.findViewById(R.id.btn_savePhrase).performClick();
        idle();
    }

    static Intent nextStarted(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }
}
