/*
 * Holds the views that one native ad row needs: the media and icon views, the text fields, the
 * call-to-action button and the AdChoices container. Each is looked up once by id in the
 * constructor.
 */
package com.zalretro.book.giaotieptiengduc.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.R;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;

public class NativeAdViewHolder extends BaseViewHolder {
    /**
     * MediaView and AdIconView are Facebook ad SDK types, so the layout must declare those types
     * under these ids or the assignment fails with a cast error.
     */
    public MediaView mediaView;
    public TextView titleText;
    public TextView bodyText;
    public TextView socialContextText;
    public TextView sponsoredLabel;
    public Button callToActionButton;
    public AdIconView adIconView;
    public LinearLayout adChoicesContainer;

    public NativeAdViewHolder(View view) {
        super(view);

        // An id missing from the inflated layout leaves its field null, because findViewById
        // returns null for it.
        mediaView = view.findViewById(R.id.native_ad_media);
        titleText = view.findViewById(R.id.native_ad_title);
        bodyText = view.findViewById(R.id.native_ad_body);
        socialContextText = view.findViewById(R.id.native_ad_social_context);
        sponsoredLabel = view.findViewById(R.id.native_ad_sponsored_label);
        callToActionButton = view.findViewById(R.id.native_ad_call_to_action);
        adIconView = view.findViewById(R.id.native_ad_icon);
        adChoicesContainer = view.findViewById(R.id.ad_choices_container);

    }
}
