/*
 * Builds the rows of a RecyclerView from a list of Phrase items, inserting an ad row at every
 * position that is a positive multiple of Config.maxItems once any ad network has loaded. Each of
 * the three loaders sets its loaded flag from an asynchronous callback, calls notifyDataSetChanged
 * and then reports a status code to the PageListener. getItemCount and getItemViewType read those
 * flags, and TranslateUtils, to lay out the list. onBindViewHolder maps a row position back to an
 * item index or an ad slot, and caches each slot's ad so that scrolling back shows the same one.
 * setStatusListener must be called before any load result arrives, because every callback uses
 * statusListener without a null check.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.config.Config;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.viewholder.AppViewHolder;
import com.zalretro.book.giaotieptiengduc.viewholder.BannerViewHolder;
import com.zalretro.book.giaotieptiengduc.viewholder.BaseViewHolder;
import com.zalretro.book.giaotieptiengduc.viewholder.LoadMoreViewHolder;
import com.zalretro.book.giaotieptiengduc.viewholder.NativeAdViewHolder;
import com.zalretro.book.giaotieptiengduc.viewholder.RowViewHolder;
import com.zalretro.book.giaotieptiengduc.listener.DoneCallback;
import com.zalretro.book.giaotieptiengduc.listener.PageListener;
import com.zalretro.book.giaotieptiengduc.listener.ResultListener;
import com.zalretro.book.giaotieptiengduc.listener.ViewEventListener;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.zalretro.book.giaotieptiengduc.views.AdLoaderView;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that places ad rows among Phrase rows. One network fills every ad slot, picked in the
 * order Facebook, StartApp, AdMob among those that have loaded.
 */
public class AdRecyclerAdapter extends RecyclerView.Adapter
        implements AdListener, NativeAdsManager.Listener {

    /**
     * Public load flags that decide whether ad rows exist. Facebook outranks StartApp, which
     * outranks the banner, both in getItemViewType and in clearAdsIfLoaded.
     */
    public boolean facebookLoaded = false;
    public boolean startAppLoaded = false;
    public boolean bannerLoaded = false;

    /**
     * View type codes returned by getItemViewType and switched on in buildHolder. TYPE_NONE is
     * only the starting value and is always replaced before getItemViewType returns.
     */
    protected final int TYPE_ADMOB = 5;
    protected final int TYPE_STARTAPP = 4;
    protected final int TYPE_FACEBOOK = 3;
    protected final int TYPE_SWIPE_ITEM  = 2;
    protected final int TYPE_ITEM = 1;
    protected final int TYPE_PROGRESS = 0;
    protected final int TYPE_NONE = -1;

    protected NativeAdsManager facebookAdManager;
    /**
     * One Facebook ad per slot, filled on first bind, so that a rebound row keeps the ad it
     * already showed.
     */
    private List<NativeAd> facebookNativeAds = new ArrayList<>();

    private StartAppNativeAd startAppAd;
    /**
     * StartApp ads cached per ad slot, indexed by (position / Config.maxItems) - 1.
     */
    private List<NativeAdDetails> startAppAds = new ArrayList<>();
    /**
     * StartApp results report status code 2: onAdsReady on success, onAdsFailed on failure.
     * statusListener must be set before the load completes.
     */
    private AdEventListener startAppListener = new AdEventListener() {
        @Override
        public void onReceiveAd(Ad ad) {
            // The flag is set before notifyDataSetChanged because getItemCount and getItemViewType
            // read it during that rebuild to add the ad rows.
            startAppLoaded = true;
            notifyDataSetChanged();
            statusListener.onAdsReady(2);
        }
        @Override
        public void onFailedToReceiveAd(Ad ad) {
            startAppLoaded = false;
            statusListener.onAdsFailed(2);
        }
    };

    /**
     * Holds the loaded banners in its adViews list, which getBannerAdView reads by slot index.
     */
    AdLoaderView bannerLoader;
    /**
     * Banner views already handed to ad slots, indexed the same way as startAppAds.
     */
    private List<AdView> bannerAds = new ArrayList<>();
    /**
     * Banner results report status code 0. Any call to onItems counts as success, whatever the
     * list holds.
     */
    private ResultListener bannerListener = new ResultListener() {
        @Override
        public void onMessage(String message) {
            bannerLoaded = false;
            statusListener.onAdsFailed(0);
        }
        @Override
        public void onItems(List items) {
            bannerLoaded = true;
            notifyDataSetChanged();
            statusListener.onAdsReady(0);
        }
    };

    /**
     * A null entry is shown as a loading row rather than a phrase.
     */
    List<Phrase> items;
    /**
     * Set when a loading row is bound and cleared by resetLoading.
     */
    private boolean loadingShown;
    private boolean showActions = false;
    ViewEventListener clickListener;
    private DoneCallback loadingListener;
    PageListener statusListener;
    Context context;
    /**
     * Keeps the value most recently returned by getItemCount.
     */
    int itemCount;

    /**
     * Stores the caller's list reference, so items the caller adds appear after the next
     * notifyDataSetChanged.
     */
    public AdRecyclerAdapter(Context context, List<Phrase> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Asks the manager for Config.maxItems ads with this adapter as listener. The result arrives
     * in onAdsLoaded or onAdError.
     */
    public void loadFacebookAds() {
        String id = context.getString(R.string.facebook_app_native);
        facebookAdManager = new NativeAdsManager(context, id, Config.maxItems);
        facebookAdManager.setListener(this);
        facebookAdManager.loadAds();
    }

    /**
     * Detaching the listener first means a result still in flight no longer reaches this adapter.
     * The flag is reset so hasAnyAds stops counting Facebook.
     */
    public void clearFacebookAds() {
        facebookAdManager.setListener(null);
        facebookAdManager = null;
        facebookNativeAds.clear();
        facebookNativeAds = null;
        facebookLoaded = false;
    }

    /**
     * Drops the StartApp loader, cache and listener and clears the flag. Unlike clearAdsIfLoaded,
     * it does not notify the view.
     */
    public void clearStartAppAds() {
        startAppListener = null;
        startAppAd = null;
        startAppAds.clear();
        startAppAds = null;
        startAppLoaded = false;
    }

    /**
     * The banner cache is emptied but kept as a list, unlike the Facebook and StartApp caches,
     * which are set to null.
     */
    public void clearBannerAds() {
        bannerLoader = null;
        bannerAds.clear();
        bannerLoaded = false;
    }

    /*
     * Check if ads are already loaded, need to clear it first
     */
    public boolean clearAdsIfLoaded() {
        // Only the first loaded network, in the order Facebook, StartApp, banner, is cleared. For
        // example, with both Facebook and banner loaded, the banner stays and hasAnyAds remains
        // true. The view is notified, and true returned, only when something was cleared.
        boolean requiresRefresh = false;
        if (facebookLoaded) {
            requiresRefresh = true;
            clearFacebookAds();
        }
        else if (startAppLoaded) {
            requiresRefresh = true;
            clearStartAppAds();
        }
        else if (bannerLoaded) {
            requiresRefresh = true;
            clearBannerAds();
        }

        if (requiresRefresh) notifyDataSetChanged();
        return requiresRefresh;
    }

    /**
     * Returns null for a negative slot or an empty result. Otherwise the slot wraps around the
     * loaded ads: with 3 ads, slot 4 gives 4 % 3 = 1. Must only be called after loadStartAppAds
     * has created startAppAd.
     */
    public NativeAdDetails getNativeAdDetails(int position) {
        NativeAdDetails details = null;
        if (startAppAd.getNativeAds().size() == 0 || position < 0) {
            // Do nothing
        }
        else if (position < startAppAd.getNativeAds().size()) {
            details = startAppAd.getNativeAds().get(position);
        }
        else {
            details = startAppAd.getNativeAds().get(position % startAppAd.getNativeAds().size());
        }
        return details;
    }

    /**
     * Requests Config.maxItems ads with bitmaps fetched automatically and the given primary image
     * size. Completion goes to startAppListener.
     */
    public void loadStartAppAds() {
        startAppAd = new StartAppNativeAd(context);
        startAppAd.loadAd(new NativeAdPreferences()
                .setAdsNumber(Config.maxItems)
                .setAutoBitmapDownload(true)
                .setPrimaryImageSize(2), startAppListener);
    }

    /**
     * Same wrapping as getNativeAdDetails: with 2 banners, slot 5 uses banner 5 % 2 = 1, and a
     * negative slot or no banners gives null.
     */
    public AdView getBannerAdView(int position) {
        AdView adView = null;
        if (bannerLoader.adViews.size() == 0 || position < 0) {
            // Do nothing
        }
        else if (position < bannerLoader.adViews.size()) {
            adView = bannerLoader.adViews.get(position);
        }
        else {
            adView = bannerLoader.adViews.get(position % bannerLoader.adViews.size());
        }
        return adView;
    }

    /**
     * Asks for Config.bannerCount banners. The result arrives through bannerListener.
     */
    public void loadBannerAds() {
        String bannerId = context.getString(R.string.admob_app_banner);
        bannerLoader = new AdLoaderView(context);
        bannerLoader.loadAds(Config.bannerCount, bannerId, bannerListener);
    }

    /**
     * True while at least one network's load flag is set. It decides whether positions are shifted
     * to make room for ad rows.
     */
    public boolean hasAnyAds() {
        return facebookLoaded || startAppLoaded || bannerLoaded;
    }

    /**
     * Stops after the first AdView it removes, so the loop does not go on reading children while
     * their indexes shift after the removal.
     */
    private void removeBannerView(RelativeLayout container) {
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = container.getChildAt(i);
            if (v instanceof AdView) {
                container.removeView(v);
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is never an ad. With Config.maxItems at 10, positions 10, 20 and 30 are ad
        // rows once any flag is set, and the type comes from the highest-ranked loaded network.
        int viewType = TYPE_NONE;
        // do some math to calculate the position of ads, draw by order, facebook, startapp, admob
        if (position > 0 && hasAnyAds() && position % Config.maxItems == 0) {
            if (facebookLoaded) viewType = TYPE_FACEBOOK;
            else if (startAppLoaded) viewType = TYPE_STARTAPP;
            else viewType = TYPE_ADMOB;
        }

        // Reached only when the position is not an ad slot, because viewType is still TYPE_NONE at
        // this point.
        if (viewType != TYPE_FACEBOOK && viewType != TYPE_STARTAPP
                && viewType != TYPE_ADMOB && viewType != TYPE_PROGRESS) {
            // this is a normal item, normal card row
            int countPosition = position;
            if (position > 0 && hasAnyAds()) {
                // get ads count offset, so we can display the actual items
                countPosition = TranslateUtils.adjustForGaps(position);
            }

            // getItemViewType is the first place a bad index shows up: an index past the end of
            // items throws here, outside the try block in onBindViewHolder.
            if (items.get(countPosition) != null) {
                viewType = TYPE_ITEM;
                if (showActions) viewType = TYPE_SWIPE_ITEM;
            }
            else viewType = TYPE_PROGRESS; // a null item shows the loading card
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        // An empty item list gives zero rows even when ads are loaded. Otherwise any loaded
        // network makes the count come from TranslateUtils.computePageCount with Config.maxItems
        // and the item count, which leaves room for ad rows.
        int totalItems = 0;
        if (items.size() > 0) {
            totalItems = items.size();
            if (facebookLoaded) totalItems = TranslateUtils.computePageCount(Config.maxItems, totalItems);
            else if (bannerLoaded || startAppLoaded)
                totalItems = TranslateUtils.computePageCount(Config.maxItems, totalItems);
        }

        itemCount = totalItems;
        return totalItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildHolder(parent, viewType);
    }

    /**
     * Inflates the layout that matches the view type. Any code outside the six known types falls
     * through the switch and returns null.
     */
    public BaseViewHolder buildHolder(ViewGroup parent, int viewType) {
        View view;
        BaseViewHolder baseHolder = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_ITEM:
                view = inflater.inflate(R.layout.recycler_item_row, parent, false);
                baseHolder = new RowViewHolder(view);
                break;
            case TYPE_SWIPE_ITEM:
                view = inflater.inflate(R.layout.recycler_swipe_item_row, parent, false);
                baseHolder = new RowViewHolder(view);
                break;
            case TYPE_PROGRESS:
                // adding a loading card to the last row of list
                view = inflater.inflate(R.layout.progress, parent, false);
                baseHolder = new LoadMoreViewHolder(view);
                break;
            case TYPE_FACEBOOK:
                view = inflater.inflate(R.layout.native_ad_facebook, parent, false);
                baseHolder = new NativeAdViewHolder(view);
                break;
            case TYPE_STARTAPP:
                view = inflater.inflate(R.layout.native_ad_startapp, parent, false);
                baseHolder = new AppViewHolder(view);
                break;
            case TYPE_ADMOB:
                view = inflater.inflate(R.layout.native_ad_admob, parent, false);
                baseHolder = new BannerViewHolder(view);
                break;
        }
        return baseHolder;
    }

    /**
     * position is the item index and subPosition the adapter row. The play, delete and edit clicks
     * use the captured index. The favourite click reads the button tag, which holds the same
     * index.
     */
    public void bindItemViewHolder(final RowViewHolder holder, final int position, final int subPosition) {
        holder.audioButton.setTag(position);
        holder.favoriteButton.setTag(position);
        holder.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onPlayClick(v, position);
            }
        });
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on starred item
                int itemIndex = (int)holder.favoriteButton.getTag();
                // The filled star is set at once, before the listener is told, so the row updates
                // without waiting for a rebind.
                holder.favoriteButton.setImageDrawable(ContextCompat.getDrawable(holder.favoriteButton.getContext(), R.drawable.favorite_small_on));
                clickListener.onFavoriteClick(v, itemIndex);
            }
        });
        holder.rowForeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on main item
                clickListener.onRowClick(v, position, subPosition);
            }
        });
        // Swipe rows get delete and edit handlers. Otherwise any handlers left on recycled views
        // are removed, and only on views that exist in that row's layout.
        if (showActions) {
            holder.deleteBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // on delete
                    clickListener.onDeleteClick(v, position);
                }
            });
            holder.updateBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // on update
                    clickListener.onEditClick(v, position);
                }
            });
        }
        else {
            if (holder.deleteBackground != null)
                holder.deleteBackground.setOnClickListener(null);
            if (holder.updateBackground != null)
                holder.updateBackground.setOnClickListener(null);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Any exception raised while binding is swallowed, leaving that row partly or wholly
        // unbound instead of crashing the list.
        try {
            if (holder instanceof RowViewHolder) {
                // ads are interleaved with the items, so map the position back to the item index
                int decreasedPosition = position;
                // Ad rows shift the item indexes, so the same mapping used in getItemViewType is
                // applied here before items is read.
                if (position > 0 && hasAnyAds()) {
                    decreasedPosition = TranslateUtils.adjustForGaps(position);
                }

                Phrase studyItem = items.get(decreasedPosition);
                final RowViewHolder rowHolder = (RowViewHolder) holder;
                bindItemViewHolder(rowHolder, decreasedPosition, position);
                // The shown number is 1-based: item index 0 appears as "1. ".
                String sttDisplay = (decreasedPosition+1) + ". ";
                rowHolder.sttText.setText(sttDisplay);

                // pick the text for the selected language
                String mainText = (MyApplication.getInstance().getSelectedLanguage() == 0) ? studyItem.english : studyItem.vietnamese;
                rowHolder.mainText.setText(mainText);

                // A study state of 1 shows the active speaker icon and a favourite value of 1
                // shows the filled star. Any other value shows the off icon.
                int speakResource = (studyItem.studyState == 1) ? R.drawable.speak_small_on : R.drawable.speak_small_off;
                rowHolder.audioButton.setImageDrawable(ContextCompat.getDrawable(rowHolder.audioButton.getContext(), speakResource));
                int favoriteResource = (studyItem.favorite == 1) ? R.drawable.favorite_small_on : R.drawable.favorite_small_off;
                rowHolder.favoriteButton.setImageDrawable(ContextCompat.getDrawable(rowHolder.favoriteButton.getContext(), favoriteResource));
                // Items with no study count hide the secondary text and its button row. Otherwise
                // the german field goes through TranslateUtils.decryptString before it is shown.
                if (studyItem.studyCount == 0) {
                    rowHolder.subText.setVisibility(View.GONE);
                    rowHolder.viewButtonSub.setVisibility(View.GONE);
                }
                else {
                    String subText = TranslateUtils.decryptString(studyItem.german);
                    rowHolder.subText.setText(subText);
                    rowHolder.subText.setVisibility(View.VISIBLE);
                    rowHolder.viewButtonSub.setVisibility(View.VISIBLE);
                    rowHolder.detailButton.setTag(decreasedPosition);
                    rowHolder.writeButton.setTag(decreasedPosition);
                    rowHolder.copyButton.setTag(decreasedPosition);
                    rowHolder.translateButton.setTag(decreasedPosition);

                    // Each of the four handlers reads the item index from its button tag at click
                    // time, so the index set during this bind is the one reported.
                    rowHolder.detailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // on detail
                            int itemIndex = (int)rowHolder.detailButton.getTag();
                            clickListener.onDetailClick(v, itemIndex);
                        }
                    });
                    rowHolder.writeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // on write
                            int itemIndex = (int)rowHolder.writeButton.getTag();
                            clickListener.onWriteClick(v, itemIndex);
                        }
                    });
                    rowHolder.copyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // on copy
                            int itemIndex = (int)rowHolder.copyButton.getTag();
                            clickListener.onCopyClick(v, itemIndex);
                        }
                    });
                    rowHolder.translateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // on translate
                            int itemIndex = (int)rowHolder.translateButton.getTag();
                            clickListener.onTranslateClick(v, itemIndex);
                        }
                    });
                }
            }
            else if (holder instanceof LoadMoreViewHolder) {
                LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;
                loadMoreViewHolder.loadMoreText.setText(context.getString(R.string.title_loading));
                // The listener is asked for more data on every bind of a loading row, which can
                // happen more than once for the same row.
                if (loadingListener != null) {
                    loadingListener.onLoadMore();
                }
                loadingShown = true;
            }
            else if (holder instanceof NativeAdViewHolder) {
                NativeAd nativeAd;
                // The cache is indexed by position / Config.maxItems. When the cache is not that
                // long yet, the next ad from the manager is appended, and that ad may be null.
                if (facebookNativeAds.size() > (position / Config.maxItems)) {
                    nativeAd = facebookNativeAds.get(position / Config.maxItems);
                }
                else {
                    nativeAd = facebookAdManager.nextNativeAd();
                    facebookNativeAds.add(nativeAd);
                }
                NativeAdViewHolder nativeHolder = (NativeAdViewHolder) holder;
                // The AdChoices container is emptied on every bind so that a recycled holder never
                // stacks a second AdChoices view.
                nativeHolder.adChoicesContainer.removeAllViews();
                if (nativeAd != null) {
                    nativeHolder.titleText.setText(nativeAd.getAdvertiserName());
                    nativeHolder.bodyText.setText(nativeAd.getAdBodyText());
                    nativeHolder.socialContextText.setText(nativeAd.getAdSocialContext());
                    nativeHolder.sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
                    nativeHolder.callToActionButton.setText(nativeAd.getAdCallToAction());
                    nativeHolder.callToActionButton.setVisibility(nativeAd.hasCallToAction()
                            ? View.VISIBLE : View.INVISIBLE);

                    // The AdChoices view is inserted at index 0 of the emptied container.
                    AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                    nativeHolder.adChoicesContainer.addView(adChoicesView, 0);

                    // Register the icon, media and call-to-action views to listen for clicks.
                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(nativeHolder.adIconView);
                    clickableViews.add(nativeHolder.mediaView);
                    clickableViews.add(nativeHolder.callToActionButton);
                    // The whole row is registered with the ad, and only the icon, media view and
                    // call-to-action button are listed as clickable.
                    nativeAd.registerViewForInteraction(nativeHolder.itemView, nativeHolder.mediaView, nativeHolder.adIconView, clickableViews);
                }
            }
            else if (holder instanceof AppViewHolder) {
                NativeAdDetails nativeAd;
                // Slot index for StartApp and banner rows: with Config.maxItems at 10, position 10
                // is slot 0 and position 30 is slot 2.
                int offsetPosition = (position / Config.maxItems) - 1;
                if (startAppAds.size() > offsetPosition) {
                    nativeAd = startAppAds.get(offsetPosition);
                }
                else {
                    nativeAd = getNativeAdDetails(offsetPosition);
                    startAppAds.add(nativeAd);
                }

                AppViewHolder nativeHolder = (AppViewHolder) holder;
                // Nothing is bound for a null ad, so a recycled holder keeps whatever it last
                // showed.
                if (nativeAd != null) {
                    nativeHolder.iconImage.setImageBitmap(nativeAd.getImageBitmap());
                    nativeHolder.titleText.setText(nativeAd.getTitle());
                    nativeHolder.descText.setText(nativeAd.getDescription());
                    final NativeAdDetails nativeFinalAd = nativeAd;
                    nativeHolder.installButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nativeFinalAd.sendClick(context);
                        }
                    });
                }
            }
            else if (holder instanceof BannerViewHolder) {
                AdView adView;
                // Uses the same slot numbering as the StartApp branch, and fills uncached slots
                // through getBannerAdView's wrapping lookup.
                int offsetPosition = (position / Config.maxItems) - 1;
                if (bannerAds.size() > offsetPosition) {
                    adView = bannerAds.get(offsetPosition);
                }
                else {
                    adView = getBannerAdView(offsetPosition);
                    bannerAds.add(adView);
                }

                BannerViewHolder bannerHolder = (BannerViewHolder) holder;
                if (adView != null) {
                    // Any banner this holder showed before is taken out first, so that each
                    // container holds at most one AdView.
                    removeBannerView(bannerHolder.bannerContainer);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    // The banner is centred horizontally at its own size inside the container. A
                    // wrapped index can name a banner shown in another row, so it moves here.
                    if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
                    bannerHolder.bannerContainer.addView(adView, layoutParams);
                }
            }
        }
        catch (Exception ex) {
            // binding errors are ignored
        }
    }

    // reloads the list
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Receives every row and button click. It must be set before the user can click, because no
     * handler checks it for null.
     */
    public void setClickListener(ViewEventListener listener) {
        this.clickListener = listener;
    }

    // clears the flag set when the loading row was shown
    public void resetLoading() {
        loadingShown = false;
    }

    /**
     * Optional: a null listener only skips the request for more data.
     */
    public void setLoadingListener(DoneCallback listener) {
        this.loadingListener = listener;
    }

    /**
     * Must be set before any load finishes, because every load callback reports to it.
     */
    public void setStatusListener(PageListener listener) {
        statusListener = listener;
    }

    /**
     * getItemViewType reads this flag, so the row layout changes only for rows laid out after the
     * next refresh.
     */
    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    /**
     * The per-ad callbacks below do nothing. The manager-level onAdsLoaded and onAdError alone
     * update the Facebook state.
     */
    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onError(com.facebook.ads.Ad ad, AdError adError) {

    }

    @Override
    public void onAdClicked(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onLoggingImpression(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onAdsLoaded() {
        // Facebook reports status code 1: onAdsReady here, onAdsFailed from onAdError.
        facebookLoaded = true;
        notifyDataSetChanged();
        statusListener.onAdsReady(1);
    }

    @Override
    public void onAdError(AdError adError) {
        // Unlike the success path, this does not call notifyDataSetChanged, so the layout changes
        // only on a later refresh.
        facebookLoaded = false;
        statusListener.onAdsFailed(1);
    }
}
