/*
 * Feeds a RecyclerView with either application rows or native ad rows, never both; whichever list
 * is non-null decides. When applications is set, createHolder builds application holders,
 * getItemCount counts that list, and onBindViewHolder fills title, genre and icon and forwards row
 * clicks to the listener. Otherwise every row is an ad holder bound from nativeAds. The setters
 * replace the list references, and the view type is not used.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.ImageRequestFactory;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.data.AppResult;
import com.zalretro.book.giaotieptiengduc.viewholder.AppViewHolder;
import com.zalretro.book.giaotieptiengduc.viewholder.BaseViewHolder;
import com.zalretro.book.giaotieptiengduc.listener.ViewMoveListener;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;

import java.util.ArrayList;

public class ApplicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    ArrayList<AppResult> applications;
    /**
     * Read only while applications is null, and it must then be non-null, because getItemCount and
     * binding read it directly.
     */
    ArrayList<NativeAdDetails> nativeAds;
    /**
     * Set through setListener; a row click reaches it with the row layout and the bound position.
     */
    ViewMoveListener listener;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = createHolder(parent, viewType);
        return holder;
    }

    public ApplicationAdapter(Context context, ArrayList<AppResult> results, ArrayList<NativeAdDetails> nativeAds){
        this.context = context;
        this.applications = results;
        this.nativeAds = nativeAds;
    }
    /**
     * Only swaps the reference; nothing here notifies the RecyclerView of the change.
     */
    public void setApplications(ArrayList<AppResult> apps){
        this.applications = apps;
    }

    public void setNativeAds(ArrayList<NativeAdDetails> nativeAds){
        this.nativeAds = nativeAds;
    }

    // Application rows when a list is set, native ad rows otherwise
    public BaseViewHolder createHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = null;
        BaseViewHolder holder = null;
        // viewType is ignored; the layout follows the same non-null test on applications that
        // getItemCount uses.
        if (this.applications != null){
            itemView = inflater.inflate(R.layout.list_item_application, parent, false);
            holder = new ApplicationViewHolder(itemView);
        }else{
            itemView = inflater.inflate(R.layout.native_ad_startapp, parent, false);
            holder = new AppViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branch follows the holder's class: an application holder reads applications, and any
        // other holder is treated as an ad holder reading nativeAds at the same position.
        if (holder instanceof ApplicationViewHolder) {
            final AppResult appResult = this.applications.get(position);
            ApplicationViewHolder appViewHolder = (ApplicationViewHolder) holder;
            appViewHolder.titleView.setText(appResult.getTrackName());
            appViewHolder.subtitleView.setText(appResult.getPrimaryGenreName());
            ImageRequestFactory.with(context)
                    .load(appResult.getArtworkUrl())
                    .into(appViewHolder.iconView);
            // Each bind sets a new click listener that captures this bind's position.
            appViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(appViewHolder.rowLayout, position);
                }
            });
        }else{
            final NativeAdDetails ad = this.nativeAds.get(position);
            AppViewHolder adViewHolder = (AppViewHolder) holder;
            // A null ad still counts as a row; its views and click handlers are cleared so a
            // reused holder shows nothing of the ad it had.
            if (ad != null) {
                adViewHolder.iconImage.setImageBitmap(ad.getImageBitmap());
                adViewHolder.titleText.setText(ad.getTitle());
                adViewHolder.descText.setText(ad.getDescription());
                // The install button and the icon both report the click to the ad with the
                // adapter's context.
                adViewHolder.installButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ad.sendClick(context);
                    }
                });
                adViewHolder.iconImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ad.sendClick(context);
                    }
                });
            } else {
                adViewHolder.iconImage.setImageBitmap(null);
                adViewHolder.titleText.setText("");
                adViewHolder.descText.setText("");
                adViewHolder.installButton.setOnClickListener(null);
                adViewHolder.iconImage.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count comes from whichever list is in use, so five applications give five rows
        // even when ads are also set.
        if (this.applications != null)
            return this.applications.size();
        else
            return this.nativeAds.size();
    }

    public void setListener(ViewMoveListener listener){
        this.listener = listener;
    }

    /**
     * Finds the row layout, title, genre subtitle and icon views once, when the holder is created.
     */
    public class ApplicationViewHolder extends BaseViewHolder {
        LinearLayout rowLayout;
        TextView titleView, subtitleView;
        ImageView iconView;
        public ApplicationViewHolder(View itemView) {
            super(itemView);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.row_application);
            titleView = (TextView)itemView.findViewById(R.id.textView);
            iconView = (ImageView)itemView.findViewById(R.id.iconView);
            subtitleView = (TextView)itemView.findViewById(R.id.subtitleView);
        }
    }
}
