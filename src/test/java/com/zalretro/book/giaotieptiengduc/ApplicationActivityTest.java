/*
 * Opens ApplicationActivity with ADS_TYPE_KEY wrapped inside an EXTRA_KEY bundle and checks its
 * list. Type 3 fetches suggestions from the local replacement server and lists related apps, or
 * shows the empty view when the request fails. Type 2 lists native ads. waitForRow drives the main
 * looper while loads finish on other threads.
 */
package com.zalretro.book.giaotieptiengduc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {
    private RecyclerView open(int adsType) {
        // The selected language lives on the shared application instance, so it is reset before
        // each open.
        MyApplication.getInstance().setSelectedLanguage(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("ADS_TYPE_KEY", adsType);
        intent.putExtra("EXTRA_KEY", extras);
        ApplicationActivity screen = Robolectric.buildActivity(ApplicationActivity.class, intent).setup().get();
        return screen.findViewById(R.id.recyclerView_application);
    }

    /** Runs the main looper until the row at position has an image (loads run on other threads). */
    private View waitForRow(RecyclerView list, int position, int imageId) throws InterruptedException {
        // Allows up to 200 rounds of 50 ms sleeps, about ten seconds plus looper work, before
        // failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            // A holder can be bound before its image arrives, so the drawable, not the holder,
            // ends the wait.
            if (holder != null && ((ImageView) holder.itemView.findViewById(imageId)).getDrawable() != null) {
                return holder.itemView;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("row " + position + " never showed its image");
    }

    @Test
    public void relatedAppsListTheServedSuggestionsPreferredFirstWithIcons() throws Exception {
        LocalServerSettings.start();
        RecyclerView list = open(3);
        View row = waitForRow(list, 0, R.id.iconView);
        // own package and the entry without a bundle id are dropped; keyword matches come first
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Toeic Practice Tests", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertEquals("Education", ((TextView) row.findViewById(R.id.subtitleView)).getText().toString());
    }

    @Test
    public void relatedAppsShowTheEmptyViewWhenTheRequestFailsOrGetsAnErrorStatus() throws Exception {
        int port = LocalServerSettings.start();
        try {
            // nothing listens on port 9; the server answers 404 for an unknown path
            for (String base : new String[]{"http://127.0.0.1:9/s/", "http://127.0.0.1:" + port + "/none/"}) {
                // useDropboxBase points the list request at the given base. The first base refuses
                // the connection and the second returns an error status. Both must end with the
                // empty view shown and the progress hidden.
                LocalServerSettings.useDropboxBase(base);
                View screen = open(3).getRootView();
                TabsTestSupport.waitFor(() -> screen.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
                assertEquals(View.GONE, screen.findViewById(R.id.application_progress).getVisibility());
            }
        } finally {
            // Restores the server's normal base so later tests in the same JVM get the served
            // list.
            LocalServerSettings.useDropboxBase("http://127.0.0.1:" + port + "/s/");
        }
    }

    @Test
    public void otherTypesListNativeAds() throws Exception {
        // Type 2 needs no server. Ten ad rows are expected, the first titled "Ad 1".
        RecyclerView list = open(2);
        View row = waitForRow(list, 0, R.id.imgIconApp);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Ad 1", ((TextView) row.findViewById(R.id.tvTitleApp)).getText().toString());
    }
}
