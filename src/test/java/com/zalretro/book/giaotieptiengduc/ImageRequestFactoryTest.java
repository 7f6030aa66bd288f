package com.zalretro.book.giaotieptiengduc;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's Glide module is found, so Glide hands out the app's request manager and builders. */
@RunWith(RobolectricTestRunner.class)
public class ImageRequestFactoryTest {

    @Test
    public void glideReturnsTheAppsRequestManagerAndBuilder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Glide.with(activity) instanceof ImageRequestManager);
        ImageRequestFactory.with(activity).load("http://127.0.0.1:9/icon.png").into(new ImageView(activity));
    }
}
