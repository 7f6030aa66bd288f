/*
 * Builds the pages of a ViewPager that shows one phrase per page and, once a native ad network has
 * loaded, an ad page at each multiple of Config.maxItems. The host sets the action listener and ad
 * state listener, then calls loadFacebookAds or loadStartAppAds. The ad callbacks set
 * facebookLoaded or startAppLoaded and report through PageListener, after which getCount grows and
 * getItemType marks ad slots. instantiateItem picks one of three layouts by type, maps a phrase
 * page back to its list index, and sends every phrase-page button and text-selection action to
 * ViewClickListener with that index.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.config.Config;
import com.zalretro.book.giaotieptiengduc.listener.PageListener;
import com.zalretro.book.giaotieptiengduc.listener.ViewClickListener;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This is a pager over phrase pages, with native ad pages from Facebook or StartApp interleaved
 * every Config.maxItems positions once ads have loaded.
 */
public class ContentPagerAdapter
        extends PagerAdapter
        implements AdListener, NativeAdsManager.Listener {
    /**
     * Raw list whose elements are read as either Phrase or LearningData; its size drives getCount
     * and the number of Facebook ads taken.
     */
    ArrayList items;
    private Context context;
    ViewClickListener actionListener;
    /**
     * Selection bounds shared by every page's text views; the delayed translate runnable reads
     * them when it fires, so the latest selection on any page wins.
     */
    int selectionStart;
    int selectionEnd;
    protected NativeAdsManager facebookAdManager;
    public boolean facebookLoaded = false;
    /**
     * Filled once by fillFacebookAds and read by page position through getFacebookAd.
     */
    private List<NativeAd> facebookAds = new ArrayList();
    PageListener adStateListener;
    String selectedText;
    /**
     * One field for all pages, so at most one delayed translate is tracked and a new request
     * cancels the previous one.
     */
    private ScheduledFuture translateTask;
    /**
     * Holds the value getCount last returned, refreshed on each getCount call.
     */
    int itemCount;
    private StartAppNativeAd startAppAd;
    /**
     * Reports the StartApp outcome to adStateListener with code 2: onAdsReady on success,
     * onAdsFailed on failure. adStateListener must be set before loadStartAppAds is called.
     */
    private AdEventListener startAppListener = new AdEventListener() {
        @Override
        public void onReceiveAd(Ad ad) {
            startAppLoaded = true;
            adStateListener.onAdsReady(2);
        }

        @Override
        public void onFailedToReceiveAd(Ad ad) {
            startAppLoaded = false;
            adStateListener.onAdsFailed(2);
        }
    };
    public boolean startAppLoaded = false;
    /**
     * Cache of StartApp ads by ad-slot number, filled as StartApp pages are built.
     */
    private List<NativeAdDetails> startAppDetails = new ArrayList<>();

    /**
     * No ad source is loaded yet, so until a load method succeeds the pager shows exactly
     * items.size() pages.
     */
    public ContentPagerAdapter(ArrayList items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Either network counts, so index remapping and ad slots start as soon as one of them has
     * loaded.
     */
    public boolean hasNativeAds() {
        return facebookLoaded || startAppLoaded;
    }

    public int getItemType(int position) {
        int type = 1;
        // A page is an ad slot only when it is past the first page, some ads have loaded, and it
        // is a multiple of Config.maxItems. With an interval of 5, pages 5, 10 and 15 are ads.
        // Facebook wins over StartApp when both have loaded, and every other page is type 1.
        if (position > 0 && hasNativeAds() && (position % Config.maxItems) == 0) {
            if (facebookLoaded) {
                type = 2;
            } else if (startAppLoaded) {
                type = 3;
            }
        }
        return type;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int pos) {

        int type = getItemType(pos);

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout;
        // Type 1 is a phrase page; type 2 is a Facebook ad page; any other type falls to the
        // StartApp layout.
        if (type == 1) {
            layout = (ViewGroup) inflater.inflate(R.layout.item_view_detail, container, false);

            container.addView(layout);
            final TextView mainTv = (TextView) layout.findViewById(R.id.mainText);
            // The two text views get distinct tags so code holding only a View can tell the main
            // line from the sub line.
            mainTv.setTag("TAG_TIENG_CHINH");
            final TextView subTv = (TextView) layout.findViewById(R.id.subText);
            subTv.setTag("TAG_TIENG_NHAT");
            TextView noteTv = (TextView) layout.findViewById(R.id.noteText);
            int index = pos;
            // Without ads, page position equals list index; with ads, the page position is passed
            // through TranslateUtils.adjustForGaps to skip the ad slots before it.
            if (pos > 0 && hasNativeAds()) {
                index = TranslateUtils.adjustForGaps(pos);
            }
            // The tag carries the list index, not the page position, so a lookup by this tag must
            // use the item index.
            layout.setTag("VIEW_PAGER_ITEM" + index);

            Phrase record;
            // Items hold either Phrase or LearningData objects. Anything else fails the cast.
            if (this.items.get(index) instanceof Phrase) {
                record = (Phrase) this.items.get(index);
            } else {
                record = ((LearningData) this.items.get(index)).phrase;
            }
            // Language 0 shows the English text on the main line; any other value shows the
            // Vietnamese text.
            int lang = MyApplication.getInstance().getSelectedLanguage();
            mainTv.setText(lang == 0 ? record.english : record.vietnamese);
            // The german and note fields are stored in a form that is passed through
            // TranslateUtils.decryptString before display.
            subTv.setText(TranslateUtils.decryptString(record.german));
            if (record.note != null && record.note.length() > 0) {
                noteTv.setText(TranslateUtils.decryptString(record.note));
            } else {
                noteTv.setText("");
            }
            // Captured as final so each page's listeners report the list index of the phrase they
            // were built for.
            final int itemPosition = index;
            mainTv.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    // Replaces the system selection menu with the app's copy and translate items
                    // and drops select-all.
                    menu.clear();
                    MenuInflater menuInflater = actionMode.getMenuInflater();
                    menuInflater.inflate(R.menu.menu_text_selected, menu);
                    menu.removeItem(android.R.id.selectAll);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // Returning false tells the framework the menu was not changed on prepare.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    // When the view lacks focus the whole text is used; with focus the selection
                    // is read instead.
                    int start = 0;
                    int end = mainTv.getText().length();
                    if (mainTv.isFocused()) {
                        int min = mainTv.getSelectionStart();
                        int max = mainTv.getSelectionEnd();

                        // Ordering handles a backward drag, where start exceeds end, and clamping
                        // to 0 covers the -1 Android returns with no selection; for example start
                        // 9 and end 3 give the range 3 to 9.
                        start = Math.max(0, Math.min(min, max));
                        end = Math.max(0, Math.max(min, max));
                    }
                    // The selection is also stored on the adapter so the delayed runnable can read
                    // it later.
                    CharSequence selectedText = mainTv.getText().subSequence(start, end);
                    ContentPagerAdapter.this.selectedText = selectedText.toString();
                    switch (menuItem.getItemId()) {
                        case R.id.menu_copy:
                            actionListener.onStringAction(ContentPagerAdapter.this.selectedText);
                            actionMode.finish();
                            return true;
                        case R.id.menu_translate:
                            // Cancelling the pending task means only the most recent translate
                            // request reaches onTextAction.
                            if (translateTask != null) {
                                translateTask.cancel(true);
                            }
                            ScheduledExecutorService worker =
                                    Executors.newScheduledThreadPool(1);
                            // onTextAction runs on the worker thread after 1500 ms, not on the UI
                            // thread. The pool is shut down at once: the scheduled call still runs,
                            // then its thread ends.
                            translateTask = worker.schedule(translateRunnable, 1500, TimeUnit.MILLISECONDS);
                            worker.shutdown();
                            // These fields are written right after scheduling, well inside the
                            // 1500 ms delay, and the runnable reads them only when it fires.
                            selectionStart = start;
                            selectionEnd = end;
                            return true;
                        default:
                            break;
                    }
                    return false;
                }

                // Reads the adapter's shared selectedText and selection bounds at run time,
                // together with this page's item index.
                Runnable translateRunnable = new Runnable() {
                    public void run() {
                        actionListener.onTextAction(mainTv, selectedText, selectionStart, selectionEnd, itemPosition);
                    }
                };

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // Only clears the reference; a translate already scheduled still fires after
                    // the menu closes.
                    translateTask = null;
                }
            });
            // Same selection menu as the main line, but bound to the sub text view so the
            // translate runnable reports subTv.
            subTv.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    menu.clear();
                    MenuInflater menuInflater = actionMode.getMenuInflater();
                    menuInflater.inflate(R.menu.menu_text_selected, menu);
                    menu.removeItem(android.R.id.selectAll);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    int start = 0;
                    int end = subTv.getText().length();
                    if (subTv.isFocused()) {
                        int min = subTv.getSelectionStart();
                        int max = subTv.getSelectionEnd();

                        start = Math.max(0, Math.min(min, max));
                        end = Math.max(0, Math.max(min, max));
                    }
                    CharSequence selectedText = subTv.getText().subSequence(start, end);
                    ContentPagerAdapter.this.selectedText = selectedText.toString();
                    switch (menuItem.getItemId()) {
                        case R.id.menu_copy:
                            actionListener.onStringAction(ContentPagerAdapter.this.selectedText);
                            actionMode.finish();
                            return true;
                        case R.id.menu_translate:

                            // As on the main line, a pending translate from any page is cancelled
                            // before a new one is scheduled on a fresh single-thread pool.
                            if (translateTask != null) {
                                translateTask.cancel(true);
                            }
                            ScheduledExecutorService worker =
                                    Executors.newScheduledThreadPool(1);
                            translateTask = worker.schedule(translateRunnable, 1500, TimeUnit.MILLISECONDS);
                            worker.shutdown();
                            selectionStart = start;
                            selectionEnd = end;
                            return true;
                        default:
                            break;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    translateTask = null;
                }

                Runnable translateRunnable = new Runnable() {
                    public void run() {
                        actionListener.onTextAction(subTv, selectedText, selectionStart, selectionEnd, itemPosition);
                    }
                };
            });
            // Each button passes this page's list index, not its pager position, to the action
            // listener.
            ImageButton playBtn = (ImageButton) layout.findViewById(R.id.audioButton);


            playBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionListener.onPlayClick(view, itemPosition);
                }
            });
            ImageButton fvrBtn = (ImageButton) layout.findViewById(R.id.favoriteButton);
            fvrBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionListener.onFavoriteClick(view, itemPosition);
                }

            });
            // Default play and favorite icons come from the phrase flags; a value of 1 means on.
            int playRes;
            if (record.studyState == 1) {
                playRes = R.drawable.speak_small_on;
            } else {
                playRes = R.drawable.speak_small_off;
            }
            playBtn.setImageDrawable(ContextCompat.getDrawable(playBtn.getContext(), playRes));
            int fvrRes;
            if (record.favorite == 1) {
                fvrRes = R.drawable.favorite_small_on;
            } else {
                fvrRes = R.drawable.favorite_small_off;
            }
            fvrBtn.setImageDrawable(ContextCompat.getDrawable(fvrBtn.getContext(), fvrRes));
            ImageButton editBtn = (ImageButton) layout.findViewById(R.id.editButton);

            editBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionListener.onEditClick(itemPosition);
                }
            });
            ImageButton writeBtn = (ImageButton) layout.findViewById(R.id.writeButton);

            writeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionListener.onWriteClick(view, itemPosition);
                }
            });
            ImageButton copyBtn = (ImageButton) layout.findViewById(R.id.copyButton);

            copyBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionListener.onCopyClick(view, itemPosition);
                }
            });
            ImageButton translateBtn = (ImageButton) layout.findViewById(R.id.translateButton);

            translateBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionListener.onTranslateClick(view, itemPosition);
                }
            });
            ImageButton noteBtn = layout.findViewById(R.id.writeNoteButton);
            noteBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionListener.onNoteClick(itemPosition);
                }
            });

            //highlight  checked audio - write items
            if (this.items != null && this.items.size() > 0 && this.items.get(index) instanceof LearningData) {
                // Runs after the default icons are set, so for LearningData the isListen and
                // isWrite flags override the play icon and set the write icon.
                bindLessonButtons((LearningData) this.items.get(index), layout);
            }
            TextView noteTitle = layout.findViewById(R.id.noteTitleText);
            // The note title text is looked up by resource name for the selected language.
            noteTitle.setText(context.getString(TranslateUtils.getStringResourceId(context, "title_note_dot", lang)));
        } else if (type == 2) {
            layout = (ViewGroup) inflater.inflate(R.layout.native_ad_facebook, container, false);
            container.addView(layout);
            // The page position is passed straight to getFacebookAd, which wraps it over the
            // loaded ads; with 3 ads, page 5 gets ad 2 and page 10 gets ad 1.
            NativeAd nativeAd = getFacebookAd(pos);
            LinearLayout nativeAdContainer = (LinearLayout) layout.findViewById(R.id.ad_unit);
            MediaView nativeAdMedia = (MediaView) layout.findViewById(R.id.native_ad_media);
            TextView nativeAdTitle = (TextView) layout.findViewById(R.id.native_ad_title);
            TextView nativeAdBody = (TextView) layout.findViewById(R.id.native_ad_body);
            TextView nativeAdSocialContext = (TextView) layout.findViewById(R.id.native_ad_social_context);
            TextView sponsoredLabel = (TextView) layout.findViewById(R.id.native_ad_sponsored_label);
            Button nativeAdCallToAction = (Button) layout.findViewById(R.id.native_ad_call_to_action);
            AdIconView nativeAdIcon = (AdIconView) layout.findViewById(R.id.native_ad_icon);
            LinearLayout adChoicesContainer = (LinearLayout) layout.findViewById(R.id.ad_choices_container);

            // Clears any AdChoices icon before one is added for this ad.
            adChoicesContainer.removeAllViews();

            // With no ad available the inflated layout is shown unfilled and no clicks are
            // registered.
            if (nativeAd != null) {
                nativeAdTitle.setText(nativeAd.getAdvertiserName());
                nativeAdBody.setText(nativeAd.getAdBodyText());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

                // Add the AdChoices icon
                AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                adChoicesContainer.addView(adChoicesView, 0);

                /************************* Register the Native Ad to trigger view event *************************/
                List<View> clickableViews = new ArrayList<>();
                // Only the icon, media and call-to-action button are registered as clickable for
                // the ad.
                clickableViews.add(nativeAdIcon);
                clickableViews.add(nativeAdMedia);
                clickableViews.add(nativeAdCallToAction);
                nativeAd.registerViewForInteraction(nativeAdContainer, nativeAdMedia, nativeAdIcon, clickableViews);
            }

        } else {

            layout = (ViewGroup) inflater.inflate(R.layout.native_ad_startapp, container, false);
            container.addView(layout);
            // Converts the page position to a zero-based ad-slot number; with Config.maxItems of
            // 5, page 5 is slot 0 and page 15 is slot 2.
            int startAppIndex = (pos / Config.maxItems) - 1;
            NativeAdDetails nativeAdDetails;
            // A slot already in the cache reuses its ad, otherwise one is fetched from the loaded
            // StartApp ads and appended, so pages built in order fill the cache slot by slot.
            if (startAppDetails.size() > startAppIndex) {
                nativeAdDetails = startAppDetails.get(startAppIndex);
            } else {
                nativeAdDetails = getStartAppAd(startAppIndex);
                startAppDetails.add(nativeAdDetails);
            }
            ImageView imgIconApp = layout.findViewById(R.id.imgIconApp);
            TextView tvTitleApp = layout.findViewById(R.id.tvTitleApp);
            TextView tvDescApp = layout.findViewById(R.id.tvDescApp);
            Button btnInstallApp = layout.findViewById(R.id.btnInstallApp);

            // A null ad, from an empty load or a negative slot, leaves the StartApp layout
            // unfilled.
            if (nativeAdDetails != null) {
                imgIconApp.setImageBitmap(nativeAdDetails.getImageBitmap());
                tvTitleApp.setText(nativeAdDetails.getTitle());
                tvDescApp.setText(nativeAdDetails.getDescription());
                // Local copy that the click listener captures to send the click for this exact ad.
                NativeAdDetails cbAds = nativeAdDetails;
                btnInstallApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        cbAds.sendClick(context);
                    }
                });
            }

        }

        return layout;
    }

    /**
     * Sets the play and write icons from the item's progress flags and shows each done-check only
     * when its flag is 1, hiding it with GONE otherwise.
     */
    public void bindLessonButtons(LearningData item, View layout) {
        int audioDone, writeDone;
        ImageView audioDoneImg = layout.findViewById(R.id.check_done_audio);
        ImageView writeDoneImg = layout.findViewById(R.id.check_done_write);
        audioDone = item.isListen;
        int imgRes;
        // audioDone is reused: it first holds the isListen flag, then the visibility constant
        // applied to the check image.
        if (audioDone == 1) {
            imgRes = R.drawable.speak_small_on;
            audioDone = View.VISIBLE;
        } else {
            imgRes = R.drawable.speak_small_off;
            audioDone = View.GONE;
        }

        ImageButton playBtn = layout.findViewById(R.id.audioButton);
        playBtn.setImageDrawable(ContextCompat.getDrawable(playBtn.getContext(), imgRes));
        audioDoneImg.setVisibility(audioDone);
        writeDone = item.isWrite;
        if (writeDone == 1) {
            imgRes = R.drawable.icon_pencel_write1;
            writeDone = View.VISIBLE;
        } else {
            imgRes = R.drawable.icon_pencel_write;
            writeDone = View.GONE;
        }
        ImageButton writeBtn = layout.findViewById(R.id.writeButton);
        writeBtn.setImageDrawable(ContextCompat.getDrawable(writeBtn.getContext(), imgRes));
        writeDoneImg.setVisibility(writeDone);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Each page object is its inflated layout, so removing it from the container is enough.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        boolean result = false;
        // Pages are identified by reference: instantiateItem returns the layout itself.
        if (view == object) {
            result = true;
        }
        return result;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager rebuild every page on notifyDataSetChanged, so ad
        // slots and icon states are redrawn after ads load or data changes.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // An empty list gives 0 pages even when ads have loaded. Facebook and StartApp both add
        // the ad slots of computePageCount.
        int items_count = items.size();
        if (items_count > 0) {
            items_count = items.size();
            if (this.facebookLoaded) {
                items_count = TranslateUtils.computePageCount(Config.maxItems, items_count);
            } else if (startAppLoaded) {
                items_count = TranslateUtils.computePageCount(Config.maxItems, items_count);
            }
        }
        // Stored as a side effect, so itemCount is only current after the pager has called
        // getCount.
        itemCount = items_count;
        return items_count;
    }

    public void setActionListener(ViewClickListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Guarded by facebookAdManager, so a second call does nothing; clearing facebookLoaded stops
     * getItemType and getCount from producing Facebook slots.
     */
    public void releaseFacebookAds() {
        if (facebookAdManager != null) {
            // Detaching the listener stops onAdsLoaded or onAdError from reaching this adapter
            // after release.
            facebookAdManager.setListener(null);
            facebookAdManager = null;
            facebookAds.clear();
            facebookAds = null;
            facebookLoaded = false;
        }
    }

    public void releaseStartAppAds() {
        // Guarded by startAppListener, which is nulled here, so only the first call has an effect.
        if (startAppListener != null) {
            startAppListener = null;
            startAppAd = null;
            startAppDetails.clear();
            startAppDetails = null;
            startAppLoaded = false;
        }
    }

    public void loadFacebookAds() {
        // The native ad placement id is read from the facebook_app_native string resource.
        StringBuilder id = new StringBuilder("" + context.getString(R.string.facebook_app_native));
        // Asks for Config.maxItems ads, and the outcome arrives through onAdsLoaded or onAdError.
        facebookAdManager = new NativeAdsManager(context, id.toString(), Config.maxItems);
        facebookAdManager.setListener(this);
        facebookAdManager.loadAds();
    }

    /**
     * Returns null when nothing loaded or position is negative; otherwise it indexes the loaded
     * ads and wraps past the end, so with 3 ads position 4 gives ad 1.
     */
    public NativeAdDetails getStartAppAd(int position) {
        NativeAdDetails nativeAdDetails;
        // startAppAd must already exist, so loadStartAppAds has to run before this is called.
        if (startAppAd.getNativeAds().size() == 0 || position < 0) {
            nativeAdDetails = null;
        } else if (position < startAppAd.getNativeAds().size()) {
            nativeAdDetails = startAppAd.getNativeAds().get(position);
        } else {
            int index = position % startAppAd.getNativeAds().size();
            nativeAdDetails = startAppAd.getNativeAds().get(index);
        }
        return nativeAdDetails;
    }

    public void loadStartAppAds() {

        startAppAd = new StartAppNativeAd(context);

        // Asks for Config.maxItems ads with bitmaps downloaded automatically, so getImageBitmap has
        // data when the page is built. The outcome arrives through startAppListener.
        startAppAd.loadAd(new NativeAdPreferences()
                .setAdsNumber(Config.maxItems)
                .setAutoBitmapDownload(true)
                .setPrimaryImageSize(2), startAppListener);
    }

    public void setAdStateListener(PageListener adStateListener) {
        this.adStateListener = adStateListener;
    }

    /**
     * Per-ad Facebook callbacks are not used; loading is handled by the manager-level onAdsLoaded
     * and onAdError.
     */
    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onAdsLoaded() {
        //Tải thành công quảng cáo
        facebookLoaded = true;
        // The flag is set and the ad list filled before the listener is told, so any refresh it
        // starts already sees the Facebook slots.
        fillFacebookAds();
        adStateListener.onAdsReady(1);
    }

    /**
     * Per-ad errors are ignored; only the manager-level onAdError changes state.
     */
    @Override
    public void onError(com.facebook.ads.Ad ad, AdError adError) {

    }

    @Override
    public void onAdError(AdError adError) {
        facebookLoaded = false;
        // A Facebook failure is reported with code 1 through onAdsFailed.
        adStateListener.onAdsFailed(1);
    }

    /**
     * Clicks and impressions are left to the Facebook SDK and need no adapter state.
     */
    @Override
    public void onAdClicked(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onLoggingImpression(com.facebook.ads.Ad ad) {

    }

    /**
     * Takes one ad for each ad slot, counted as the page count minus items.size(); if
     * computePageCount gives 12 for 10 items, two ads are taken.
     */
    private void fillFacebookAds() {

        int page_count = TranslateUtils.computePageCount(Config.maxItems, items.size());
        int facebook_ads_count = page_count - items.size();
        // Caps the count at the unique ads the manager holds, so fewer ads than slots makes
        // getFacebookAd wrap around.
        if (facebook_ads_count > facebookAdManager.getUniqueNativeAdCount()) {
            facebook_ads_count = facebookAdManager.getUniqueNativeAdCount();
        }
        for (int i = 0; i < facebook_ads_count; i++) {
            facebookAds.add(facebookAdManager.nextNativeAd());
        }

    }

    /**
     * Same wrap rule as getStartAppAd over the filled Facebook list, returning null when it is
     * empty or position is negative.
     */
    public NativeAd getFacebookAd(int position) {
        NativeAd nativeAd;
        if (facebookAds.size() == 0 || position < 0) {
            nativeAd = null;
        } else if (position < facebookAds.size()) {
            nativeAd = facebookAds.get(position);
        } else {
            int index = position % facebookAds.size();
            nativeAd = facebookAds.get(index);
        }
        return nativeAd;
    }

    /**
     * Releases both ad sources so neither produces slots; each release step is guarded, so this
     * can be called more than once.
     */
    public void releaseAds() {
        releaseFacebookAds();
        releaseStartAppAds();
    }
}
