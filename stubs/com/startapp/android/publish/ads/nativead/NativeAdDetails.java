package com.startapp.android.publish.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/** Stand-in for one StartApp native ad (ads are not rebuilt): a placeholder titled "Ad n" with a small grey image; a click does nothing. */
public class NativeAdDetails {
    private final int number;

    NativeAdDetails(int number) {
        this.number = number;
    }

    public Bitmap getImageBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        return bitmap;
    }

    public String getTitle() {
        return "Ad " + number;
    }

    public String getDescription() {
        return "Placeholder ad";
    }

    public void sendClick(Context context) {
    }
}
