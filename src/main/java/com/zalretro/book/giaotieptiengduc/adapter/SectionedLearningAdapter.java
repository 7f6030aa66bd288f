/*
 * Adapts titled sections of LearningData into a sticky-header list where each section has a
 * collapsible header showing how many phrases are finished. Item rows show the phrase text and its
 * listen and write status, and a null entry at the end of the last section is drawn as a loading
 * row. Data comes in as parallel lists of titles and item lists, through the constructor or
 * setData. The SectioningAdapter base class asks for types, creates holders and binds them.
 * Binding the loading row asks loadMoreListener for more, once until resetLoading() is called, and
 * row and button taps are passed to itemListener with a flat position.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.listener.DoneCallback;
import com.zalretro.book.giaotieptiengduc.listener.ScrollListener;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

import org.zakariya.stickyheaders.SectioningAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Wraps Section/Item data providing a sectioned adapter with collapsible section headers.
 */
public class SectionedLearningAdapter extends SectioningAdapter {

    /**
     * Log tag used by toggleSectionCollapse().
     */
    static final String TAG = "f";

    private Context context;
    /**
     * Set when the loading row is bound and cleared only by resetLoading(), so the loading row
     * triggers at most one onLoadMore call per batch.
     */
    private boolean loading;

    Random random = new Random();
    /**
     * Receives row, play and write taps; the click handlers call it without a null check, so it
     * has to be set through setItemListener() before any row can be tapped.
     */
    ScrollListener itemListener;

    /**
     * May be null, in which case the loading row is still shown but nothing is requested.
     */
    private DoneCallback loadMoreListener;
    /**
     * Pairs a header title with its item list; the constructor stores the list passed in as is, so
     * later changes the caller makes to that list show up in this section.
     */
    public class Section {
        String title;
        ArrayList<LearningData> items = new ArrayList<>();
        SectionFooter footer;

        public Section(String title, ArrayList<LearningData> list) {
            this.title = title;
            this.items =  list;
        }

        public String getTitle() {
            return title;
        }

        public ArrayList<LearningData> getItems() {
            return items;
        }

        public SectionFooter getFooter() {
            return footer;
        }
    }

    /**
     * One entry per section in display order; setData() replaces the whole list.
     */
    ArrayList<Section> sections = new ArrayList<>();




    /**
     * A viewholder for items
     */
    public class LearningItemViewHolder extends SectioningAdapter.ItemViewHolder {

        TextView sttText, mainText;
        ImageButton audioButton, writeButton;
        ImageView audioDoneCheck, writeDoneCheck;
        RelativeLayout itemRow;

        /**
         * Child views are looked up once here so binding only has to set their content and
         * listeners.
         */
        public LearningItemViewHolder(View itemView) {
            super(itemView);
            sttText = (TextView)itemView.findViewById(R.id.sttText);
            mainText = (TextView)itemView.findViewById(R.id.mainText);
            audioButton = (ImageButton)itemView.findViewById(R.id.audioButton);
            writeButton = (ImageButton)itemView.findViewById(R.id.writeButton);
            audioDoneCheck = (ImageView)itemView.findViewById(R.id.check_done_audio);
            writeDoneCheck = (ImageView)itemView.findViewById(R.id.check_done_write);
            itemRow = (RelativeLayout)itemView.findViewById(R.id.view_item_row);
        }

    }


    /**
     * A view holder for the loading row
     */
    public class ProgressViewHolder extends SectioningAdapter.ItemViewHolder {


        ProgressBar progressBar;
        TextView loadMoreText;

        /**
         * The message text is filled in at bind time from the localized "title_loading" string.
         */
        public ProgressViewHolder(View itemView) {
            super(itemView);
            this.progressBar = (ProgressBar)itemView.findViewById(R.id.more_progress);
            this.loadMoreText = (TextView)itemView.findViewById(R.id.txtLoadmore);
        }

    }

    /**
     * Footer type of a section
     */
    class SectionFooter {
        int type;

        public int getType() {
            return type;
        }
    }




    /**
     * A ViewHolder for section headers
     */
    public class LearningHeaderViewHolder extends SectioningAdapter.HeaderViewHolder implements View.OnClickListener {

        TextView titleText;
        LinearLayout headerLayout;
        RelativeLayout showHideView;
        ImageButton dropdownButton;
        TextView subDateText;
        ImageView checkButton;

        /**
         * Only headerLayout is registered as a click target, and onClick reacts only to that view.
         */
        public LearningHeaderViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView)itemView.findViewById(R.id.textView);
            titleText.setTextColor(Color.BLACK);

            headerLayout = (LinearLayout)itemView.findViewById(R.id.id_header_item_view);
            headerLayout.setBackgroundColor(Color.WHITE);
            headerLayout.setOnClickListener(this);
            showHideView = (RelativeLayout)itemView.findViewById(R.id.showHideView);
            showHideView.setVisibility(View.VISIBLE);
            dropdownButton = (ImageButton)itemView.findViewById(R.id.dropdownButton);
            subDateText = (TextView)itemView.findViewById(R.id.subDate);
            checkButton = (ImageView) itemView.findViewById(R.id.checkButton);
        }

        /**
         * Set correct icon on dropdown button for the given collapsed state.
         * @param collapsed Collapsed state.
         */
        void updateDropdownIcon(boolean collapsed) {
            // A collapsed section shows the dropdown icon, an expanded one the dropup icon.
            int resId = collapsed ? R.drawable.ic_dropdown : R.drawable.ic_dropup;
            Drawable drawable = ContextCompat.getDrawable(dropdownButton.getContext(), resId);
            dropdownButton.setImageDrawable(drawable);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so the section lookup follows the header's
            // current place in the list.
            int headerPosition = getAdapterPosition();
            int sectionIndex = SectionedLearningAdapter.this.getSectionForAdapterPosition(headerPosition);

            // The icon is set from the state read back after the toggle, so it matches what the
            // base class now holds.
            if (v == headerLayout) {
                SectionedLearningAdapter.this.toggleSectionCollapse(sectionIndex);
                boolean collapsed = SectionedLearningAdapter.this.isSectionCollapsed(sectionIndex);
                updateDropdownIcon(collapsed);
            }
        }
    }

    /**
     * Construct a SectionedLearningAdapter with specific section titles
     * @param titles the names of the sections
     */
    public SectionedLearningAdapter(ArrayList titles, ArrayList items, Context context) {
        // titles and items are parallel raw lists: items.get(i) must be the
        // ArrayList<LearningData> for titles.get(i), and items needs at least as many entries as
        // titles or the loop throws IndexOutOfBoundsException.
        this.context = context;
        int length = titles.size();
        for (int i = 0; i < length; i++) {
            Section s = new Section((String) titles.get(i), (ArrayList<LearningData>) items.get(i));
            sections.add(s);
        }
    }

    /**
     * Rebuilds the sections the same way as the constructor; no change notification is sent here,
     * so the list shows the new sections only after the caller refreshes it.
     */
    public void setData(ArrayList titles, ArrayList items) {
        sections = new ArrayList<>();
        int length = titles.size();
        for (int i = 0; i < length; i++) {
            Section s = new Section((String) titles.get(i), (ArrayList<LearningData>) items.get(i));
            sections.add(s);
        }
    }


    /**
     * Return the number of sections in this adapter.
     * @return the number of sections vended by this adapter
     */
    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    /**
     *
     * @param sectionIndex the index of the target section
     * @return the number of items in the specified section
     */
    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        // The count includes a trailing null entry, so the loading row takes one item slot in the
        // last section.
        return sections.get(sectionIndex).items.size();
    }

    /**
     * Return the item type for the item (sectionIndex,itemIndex): 1 for the trailing null
     * placeholder (the loading row) at the end of the last section, otherwise 0.
     *
     * @param sectionIndex the index of the parent section of the item
     * @param itemIndex    the item in question whose type is being interrogated
     * @return an integral type identifying the view type for the item
     */
    @Override
    public int getSectionItemUserType(int sectionIndex, int itemIndex) {

        // Only the last item of the last section can be type 1, and only when it is null. Example:
        // a last section of 5 entries with index 4 null gives type 1 for item 4 and type 0 for
        // items 0 to 3; a null anywhere else still gets type 0.
        if(sectionIndex==sections.size()-1){
            Section section = sections.get(sectionIndex);
            if((section.getItems().size()-1)==itemIndex && section.getItems().get(itemIndex)==null){
                return 1;
            }
        }
        return 0;
    }

    /**
     * Return the type for the footer in section[sectionIndex].
     *
     * @param sectionIndex the index of the section whose footer is being interrogated.
     * @return an integral type identifying the view type for the footer
     */
    @Override
    public int getSectionFooterUserType(int sectionIndex) {
        return sections.get(sectionIndex).getFooter().getType();
    }

    @Override
    public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // These cases must match the values returned by getSectionItemUserType(): 0 for a phrase row and 1 for the
        // loading row. Any other type throws.
        switch (itemType) {

            case 0: {
                View v = inflater.inflate(R.layout.recycler_learning_item_row, parent, false);
                return new LearningItemViewHolder(v);
            }
            case 1: {
                View v = inflater.inflate(R.layout.progress, parent, false);
                return new ProgressViewHolder(v);
            }

            default:
                throw new IllegalArgumentException("Unrecognized itemType: " + itemType);
        }

    }


    /**
     * Counts items whose isListen and isWrite are both 1, skipping null entries. Example: [both
     * done, listened only, null] gives 1.
     */
    private int countCompleted(ArrayList<LearningData> listItems){
        int total = 0;
        for(int i = 0, ln = listItems.size(); i<ln; i++){
            if(listItems.get(i)!=null) {
                LearningData learningData = listItems.get(i);
                if (learningData.isListen == 1 && learningData.isWrite == 1) {
                    total += 1;
                }
            }
        }
        return total;
    }

    @Override
    public SectioningAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // it's a header!
        switch (headerType) {
            // Header type 1 is the only one handled, matching getSectionHeaderUserType(), which
            // always returns 1.
            case 1: {
                View v = inflater.inflate(R.layout.list_header_title, parent, false);
                return new LearningHeaderViewHolder(v);
            }
        }

        throw new IllegalArgumentException("Unrecognized headerType: " + headerType);
    }

    @Override
    public SectioningAdapter.GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // The ghost header is a plain empty View that fills the width and wraps its height; the
        // base class uses it as a spacer at the header's place in the list.
        View v = new View(parent.getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SectioningAdapter.GhostHeaderViewHolder(v);
    }

    @Override
    public SectioningAdapter.FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int footerType) {
        return null;
    }

    /**
     * Maps a flat position over all items of all sections, null entries included and headers not
     * counted, to a section and item index, returned as strings. Example: section sizes [3, 4] and
     * position 5: section 0 fails because 0+3 is not above 5, so itemLength becomes 3; then 3+4 >
     * 5 gives sectionIndex 1 and itemIndex 2. A position at or past the total leaves both at "0".
     */
    public Map<String,String> getPositionInfo(int position){
        int count = sections.size();
        int itemLength = 0;
        int itemIndex=0, sectionIndex=0;

        for(int i=0; i<count; i++){
            int l = sections.get(i).getItems().size();
            if(itemLength+l>position){
                sectionIndex = i;
                itemIndex = position - itemLength;
                break;
            }
            itemLength += l;
        }
        Map<String, String> info = new HashMap<>();
        info.put("sectionIndex", String.valueOf(sectionIndex));
        info.put("itemIndex", String.valueOf(itemIndex));
        return info;
    }
    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {

        switch (itemType) {
            case 1: {
                // The loading message is localized through TranslateUtils with the language chosen
                // in MyApplication.
                int languageCode = MyApplication.getInstance().getSelectedLanguage();
                int stringId = TranslateUtils.getStringResourceId(this.context,"title_loading", languageCode);
                String msg = this.context.getString(stringId);
                ((ProgressViewHolder)viewHolder).loadMoreText.setText(msg);
                // Binding the loading row is what asks for the next batch, so scrolling the
                // placeholder into view triggers the load. The flag stays set until resetLoading()
                // is called, and rebinding the row meanwhile asks for nothing more.
                if(loadMoreListener!=null && !loading) loadMoreListener.onLoadMore();
                loading = true;
            }break;
            case 0:
                final Section section = sections.get(sectionIndex);
                // Type 0 rows are assumed to hold a non-null item; the null placeholder is always
                // routed to type 1 by getSectionItemUserType().
                LearningData item = section.getItems().get(itemIndex);
                int languageCode = MyApplication.getInstance().getSelectedLanguage();
                // Language code 0 selects the English text, and any other value selects the
                // Vietnamese text.
                String phraseTxt = languageCode==0 ? item.phrase.english : item.phrase.vietnamese;

                LearningItemViewHolder holder = ((LearningItemViewHolder) viewHolder);
                holder.mainText.setText(phraseTxt);
                // Numbering starts again at 1 in each section, since it uses the index within the
                // section.
                String stt = (itemIndex+1) + ". ";
                holder.sttText.setText(stt);
                Drawable drawable;
                int playDone, writeDone ;
                // Icon and check mark are set in both branches because holders are recycled and
                // would otherwise keep a previous row's state.
                if(item.isListen==1){
                    // done playing
                    drawable = ContextCompat.getDrawable(holder.audioButton.getContext(), R.drawable.speak_small_on);
                    playDone = View.VISIBLE;
                }else{
                    // still unset yet
                    drawable = ContextCompat.getDrawable(holder.audioButton.getContext(), R.drawable.speak_small_off);
                    playDone = View.GONE;
                }
                holder.audioButton.setImageDrawable(drawable);
                holder.audioDoneCheck.setVisibility(playDone);
                if(item.isWrite==1){
                    // done writing
                    drawable = ContextCompat.getDrawable(holder.writeButton.getContext(), R.drawable.icon_pencel_write1);
                    writeDone = View.VISIBLE;
                }else{
                    // still unset yet
                    drawable = ContextCompat.getDrawable(holder.writeButton.getContext(), R.drawable.icon_pencel_write);
                    writeDone = View.GONE;
                }
                holder.writeButton.setImageDrawable(drawable);
                holder.writeDoneCheck.setVisibility(writeDone);




                // Listeners are set again on each bind so they capture this binding's indices. The
                // flat position is worked out by TranslateUtils.countLearningItemsBefore at tap
                // time, from the current sections.
                holder.itemRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = TranslateUtils.countLearningItemsBefore(sections, sectionIndex, itemIndex);
                        itemListener.onRowClick(v, sectionIndex, itemIndex, pos);
                    }
                });

                holder.audioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = TranslateUtils.countLearningItemsBefore(sections, sectionIndex, itemIndex);
                        itemListener.onPlayClick(v, sectionIndex, itemIndex, pos);
                    }
                });

                holder.writeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = TranslateUtils.countLearningItemsBefore(sections, sectionIndex, itemIndex);
                        itemListener.onWriteClick(v, sectionIndex, itemIndex, pos);
                    }
                });
                break;
        }


    }

    /**
     * Nothing to bind, because doesSectionHaveFooter() returns false for every section.
     */
    @Override
    public void onBindFooterViewHolder(SectioningAdapter.FooterViewHolder viewHolder, int sectionIndex, int footerType) {

    }




    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, final int sectionIndex, int headerType) {

        Section section = sections.get(sectionIndex);
        switch (headerType) {
            case 1: {
                LearningHeaderViewHolder holder = ((LearningHeaderViewHolder) viewHolder);
                ArrayList<LearningData> totalItem = section.getItems();
                holder.titleText.setText(section.getTitle());
                // The total leaves out one null placeholder when the section contains one.
                // Example: 6 entries including the null, with 5 both listened and written, shows
                // "(5/5)" and the check mark. An empty section shows "(0/0)" and also gets the
                // check mark, since 0 equals 0.
                int totalCompleted = countCompleted(totalItem);
                int total = totalItem.size() - (totalItem.contains(null) ? 1 : 0);
                int languageCode = MyApplication.getInstance().getSelectedLanguage();
                int stringId = TranslateUtils.getStringResourceId(this.context,"title_finish", languageCode);
                String subDateTxt = this.context.getString(stringId) + " ("+totalCompleted+"/"+total+")";
                holder.subDateText.setText(subDateTxt);
                if(totalCompleted==total){
                    holder.checkButton.setVisibility(View.VISIBLE);
                }else{
                    holder.checkButton.setVisibility(View.GONE);
                }
            } break;
            default: {
                throw new IllegalArgumentException("Unrecognized headerType: " + headerType);
            }
        }
    }
    /**
     * Every section gets a header, and getSectionHeaderUserType() gives each one type 1.
     */
    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        return true;
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    @Override
    public int getSectionHeaderUserType(int sectionIndex) {
        return 1;
    }

    /**
     * Flips the base class's collapsed state for the section; the header's icon is updated by the
     * caller in LearningHeaderViewHolder.onClick.
     */
    void toggleSectionCollapse(int sectionIndex) {
        Log.d(TAG, "onToggleSectionCollapse() called with: sectionIndex = [" + sectionIndex + "]");
        boolean collapsed = !isSectionCollapsed(sectionIndex);
        setSectionIsCollapsed(sectionIndex, collapsed);
    }

    public void setItemListener(ScrollListener itemListener){
        this.itemListener = itemListener;
    }


    /**
     * Clears the loading flag once the next batch has been loaded
     */
    public void resetLoading() {
        // Call this once a requested batch has arrived, so the next bind of the loading row can
        // ask for another one.
        this.loading = false;
    }

    public void setLoadMoreListener(DoneCallback callback){
        this.loadMoreListener = callback;
    }
}
