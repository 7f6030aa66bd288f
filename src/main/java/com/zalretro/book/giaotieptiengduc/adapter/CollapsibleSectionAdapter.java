/*
 * Supplies a sticky-header sectioned list (org.zakariya.stickyheaders SectioningAdapter) of phrase
 * rows grouped under collapsible titles. Sections are built from parallel title and item lists.
 * The library asks for counts, view types and bindings by section index and item index. A null
 * last item in the last section becomes a loading row, and binding that row calls the load-more
 * callback. Normal rows are numbered and wired by a flat index from
 * TranslateUtils.countItemsBefore, and that index is also the position handed to
 * ViewEventListener. Header taps flip the library's collapse state for their section, and since
 * click handlers call the listener without a null check, setListener has to run before rows can be
 * tapped.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import android.content.Context;
import android.graphics.Color;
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
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.listener.DoneCallback;
import com.zalretro.book.giaotieptiengduc.listener.ViewEventListener;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.zalretro.book.giaotieptiengduc.viewholder.RowViewHolder;

import org.zakariya.stickyheaders.SectioningAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CollapsibleSectionAdapter extends SectioningAdapter {
    static final String TAG = StickyMenuAdapter.class.getSimpleName();

    private Context context;
    Random random = new Random();
    ViewEventListener listener;
    private DoneCallback loadMoreListener;
    
    private boolean loading;


    /**
     * The order of this list is the section index that the library passes back to every count,
     * type and bind call, so replacing or removing entries shifts those indices.
     */
    ArrayList<SectionData> sections = new ArrayList<>();

    /**
     * Titles and item lists are matched by index, so phraseLists needs at least titles.size()
     * entries. Items must be Phrase objects, apart from the trailing null loading marker.
     */
    public CollapsibleSectionAdapter(ArrayList<String> titles
            , ArrayList<ArrayList> phraseLists, Context context){
        this.context = context;
        for (int i = 0, s = titles.size(); i < s; i++) {
            SectionData sectionData = new SectionData( titles.get(i), phraseLists.get(i));
            sections.add(sectionData);
        }
    }
    /**
     * Replaces the whole section list. A null titles list throws here.
     */
    public void setData(ArrayList<String> titles, ArrayList<ArrayList> phraseLists){
        sections = new ArrayList<>();
        for (int i = 0, s = titles.size(); i < s; i++) {
            SectionData sectionData = new SectionData( titles.get(i), phraseLists.get(i));
            sections.add(sectionData);
        }
    }

    /**
     * Removes by list index, so every later section moves down by one. No notify call is made
     * here, and an out-of-range index throws from ArrayList.remove.
     */
    public void removeSection(int sectionId){
        sections.remove(sectionId);
    }
    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int i) {
        // The count includes the null loading marker when it is present, so the loading row takes
        // one item slot in the last section.
        return sections.get(i).items.size();
    }

    // A trailing null item in the last section is shown as the loading row.
    @Override
    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        // Worked example: with three sections whose last one holds five items and index 4 is null,
        // only (2, 4) returns 1. Every other position returns 0, including a null that is not the
        // last item of the last section.
        if(sectionIndex == sections.size() -1){
            SectionData sectionData = sections.get(sectionIndex);
            if(sectionData.getItems().size() -1 == itemIndex ){
                if(sectionData.getItems().get(itemIndex)==null){
                    return 1;
                }

            }
        }
        return 0;
    }

    @Override
    public int getSectionFooterUserType(int i) {
        return sections.get(i).getFooter().getType();
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // These view types match getSectionItemUserType: 0 is a phrase row and 1 is the loading
        // row.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                return new RowViewHolder(inflater.inflate(R.layout.recycler_swipe_item_row, parent, false));
            case 1:
                return new LoadingViewHolder(inflater.inflate(R.layout.progress, parent, false));
            default:
                throw new IllegalArgumentException("Unrecognized itemType: " + viewType);
        }
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            // Headers always have type 1 (see getSectionHeaderUserType), so this is the only
            // header layout.
            case 1:
                return new SectionHeaderHolder(inflater.inflate(R.layout.list_header_title, parent, false));
            default:
                throw new IllegalArgumentException("Unrecognized headerType: " + viewType);
        }
    }

    @Override
    public FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // An empty View that fills the parent's width with wrap-content height serves as the ghost
        // header.
        View view = new View(parent.getContext());
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return new GhostHeaderViewHolder(view);
    }
    /**
     * Attaches click handling to a row's audio, favorite, row-foreground and delete views.
     * onBindItemViewHolder passes the flat index as sectionIndex and 0 as itemIndex. So audio,
     * favorite and delete clicks report the flat position, and a row click reports (flatIndex, 0).
     */
    public void bindActionButtons(final RowViewHolder holder, final int sectionIndex, final int itemIndex){
        // Positions are stored as view tags and read back inside the handlers, so a click reports
        // the index from the holder's latest bind.
        holder.audioButton.setTag(sectionIndex);
        holder.favoriteButton.setTag(sectionIndex);
        holder.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int sectionPos = (int) holder.audioButton.getTag();
                // The "on" icon is set before the listener is told, so the button changes at once,
                // whatever the listener then does.
                holder.audioButton.setImageDrawable(ContextCompat.getDrawable(holder.audioButton.getContext(), R.drawable.speak_small_on));
                listener.onPlayClick(view, sectionPos);
            }
        });
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int sectionPos = (int) holder.favoriteButton.getTag();
                holder.favoriteButton.setImageDrawable(ContextCompat.getDrawable(holder.favoriteButton.getContext(), R.drawable.favorite_small_on));
                listener.onFavoriteClick(view, sectionPos);
            }
        });

        holder.rowForeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRowClick(view, sectionIndex, itemIndex);
            }
        });

        // The update action is hidden for these rows, and only delete stays wired.
        holder.updateBackground.setVisibility(View.GONE);
        holder.deleteBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDeleteClick(view, sectionIndex);
            }
        });
    }

    @Override
    public void onBindItemViewHolder(final ItemViewHolder holder, final int sectionIndex, final int itemIndex, int viewType) {
        // The section is looked up for every view type, so sectionIndex must be valid even when
        // binding the loading row.
        SectionData section = sections.get(sectionIndex);
        switch (viewType) {
            case 1:
                // onLoadMore is called every time the loading row is bound, so rebinding the same row
                // fires it again. loading stays true until resetLoading.
                int currentLanguage = MyApplication.getInstance().getSelectedLanguage();
                int loadingResId = TranslateUtils.getStringResourceId(context,"title_loading", currentLanguage);
                String loadingTitle = context.getString(loadingResId);
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.loadingText.setText(loadingTitle);
                if(loadMoreListener != null){
                    loadMoreListener.onLoadMore();
                }
                loading = true;
                break;
            default:
                break;
            case  0:
                int flatIndex = TranslateUtils.countItemsBefore(sections, sectionIndex, itemIndex);
                // Type-0 rows are read as Phrase objects. The null loading marker never reaches
                // this branch because it is typed 1.
                Phrase phrase = section.getItems().get(itemIndex);
                final RowViewHolder rowHolder = (RowViewHolder) holder;
                bindActionButtons(rowHolder, flatIndex, 0);

                // The shown number is one-based: flat index 0 displays "1. ".
                String numPhrase = flatIndex + 1 + ". ";
                rowHolder.sttText.setText(numPhrase);

                String content = "";
                // Language 0 shows the English text, and any other selected language shows the
                // Vietnamese text.
                int curLanguage = MyApplication.getInstance().getSelectedLanguage();
                if(curLanguage == 0){
                    content = phrase.english;
                }else{
                    content = phrase.vietnamese;
                }

                rowHolder.mainText.setText(content);


                // Both icons are set on every bind, in both states, because holders are reused and
                // would otherwise keep an earlier row's icon.
                int audioId = phrase.studyState == 1 ? R.drawable.speak_small_on : R.drawable.speak_small_off;
                rowHolder.audioButton.setImageDrawable(ContextCompat.getDrawable(rowHolder.audioButton.getContext(), audioId));

                int favoriteId = phrase.favorite == 1 ? R.drawable.favorite_small_on : R.drawable.favorite_small_off;
                rowHolder.favoriteButton.setImageDrawable(ContextCompat.getDrawable(rowHolder.favoriteButton.getContext(), favoriteId));


                // A zero studyCount hides the German line and the extra button bar. Any other
                // count shows the German text after TranslateUtils.decryptString and wires the
                // detail, write, copy and translate buttons.
                if(phrase.studyCount == 0){
                    rowHolder.subText.setVisibility(View.GONE);
                    rowHolder.viewButtonSub.setVisibility(View.GONE);
                }else{
                    String decryptGerman = TranslateUtils.decryptString(phrase.german);
                    rowHolder.subText.setText(decryptGerman);
                    rowHolder.subText.setVisibility(View.VISIBLE);
                    rowHolder.viewButtonSub.setVisibility(View.VISIBLE);

                    // Each of the four buttons carries the flat index as its tag, and its handler
                    // passes that tag to its own listener method.
                    rowHolder.detailButton.setTag(flatIndex);
                    rowHolder.writeButton.setTag(flatIndex);
                    rowHolder.copyButton.setTag(flatIndex);
                    rowHolder.translateButton.setTag(flatIndex);

                    rowHolder.detailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int flatPos = (int) rowHolder.detailButton.getTag();
                            listener.onDetailClick(view, flatPos);
                        }
                    });

                    rowHolder.writeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int flatPos = (int) rowHolder.writeButton.getTag();
                            listener.onWriteClick(view, flatPos);
                        }
                    });
                    rowHolder.copyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int flatPos = (int) rowHolder.copyButton.getTag();
                            listener.onCopyClick(view, flatPos);
                        }
                    });
                    rowHolder.translateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int flatPos = (int) rowHolder.translateButton.getTag();
                            listener.onTranslateClick(view, flatPos);
                        }
                    });
                }
        }
    }

    @Override
    public void onBindFooterViewHolder(FooterViewHolder holder, int sectionIndex, int viewType) {
        SectionData section = sections.get(sectionIndex);
        switch (viewType) {
            // Only footer type 0 is handled, and any other type throws. doesSectionHaveFooter
            // returns false for every section.
            case 0:
                SectionFooterHolder sectionFooterHolder = (SectionFooterHolder) holder;
                sectionFooterHolder.footerText.setText(section.footer.getText());
                break;
            default:
                throw new IllegalArgumentException("Unrecognized footerType: " + viewType);
        }
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int sectionIndex, int viewType) {
        SectionData section = sections.get(sectionIndex);
        switch (viewType) {
            case 1:
                SectionHeaderHolder headerHolder = (SectionHeaderHolder) holder;
                headerHolder.titleView.setText(section.getTitle());
                // The icon comes from the library's stored collapse state on each bind, so a
                // reused header shows the right arrow for its section: ic_dropdown when collapsed,
                // ic_dropup when expanded.
                headerHolder.updateDropdownIcon(isSectionCollapsed(sectionIndex));

                break;
            default:
                break;
        }
    }

    @Override
    public boolean doesSectionHaveHeader(int i) {
        // Every section gets a header, always of type 1, and no section gets a footer.
        return true;
    }

    @Override
    public boolean doesSectionHaveFooter(int i) {
        return false;
    }

    @Override
    public int getSectionHeaderUserType(int i) {
        return 1;
    }


    /**
     * Holds one section's title and the caller's item list by reference, so later changes the
     * caller makes to that list show up in counts and bindings.
     */
    public class SectionData {
        SectionFooter footer;
        String title;
        ArrayList<Phrase> items;


        public SectionData(String title, ArrayList<Phrase> items) {
            this.title = title;
            this.items = items;
        }

        public String getTitle() {
            return title;
        }

        public ArrayList<Phrase> getItems() {
            return items;
        }



        public SectionFooter getFooter() {
            return footer;
        }

    }
    class SectionFooter {
        int type;
        String text;

        public int getType() {
            return type;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Header view for one section. The whole header row is its click target for collapsing.
     */
    public class SectionHeaderHolder extends HeaderViewHolder implements View.OnClickListener  {
        TextView titleView;
        RelativeLayout showHideView;
        LinearLayout headerItemView;
        ImageButton dropdownButton;
        ImageView checkButton;
        TextView subDateView;

        public SectionHeaderHolder(View itemView) {
            super(itemView);

            // Sets a black title on a white row, shows the show/hide area with the dropdown, and
            // hides the check mark and sub-date views. It also registers this holder as the header
            // row's click listener.
            titleView = (TextView) itemView.findViewById(R.id.textView);
            titleView.setTextColor(Color.BLACK);
            headerItemView = (LinearLayout) itemView.findViewById(R.id.id_header_item_view);
            headerItemView.setBackgroundColor(Color.WHITE);
            headerItemView.setOnClickListener(this);
            showHideView = (RelativeLayout) itemView.findViewById(R.id.showHideView);
            showHideView.setVisibility(View.VISIBLE);
            dropdownButton = (ImageButton) itemView.findViewById(R.id.dropdownButton);
            checkButton = (ImageView) itemView.findViewById(R.id.checkButton);
            subDateView = (TextView) itemView.findViewById(R.id.subDate);

            checkButton.setVisibility(View.GONE);
            subDateView.setVisibility(View.GONE);

        }
        void updateDropdownIcon(boolean isCollapsed){
            int iconId = isCollapsed? R.drawable.ic_dropdown : R.drawable.ic_dropup;
            dropdownButton.setImageDrawable(ContextCompat.getDrawable(dropdownButton.getContext(), iconId));
        }

        @Override
        public void onClick(View view) {
            // The adapter position is mapped back to a section through the library because the
            // holder may have been rebound to another section. The state is toggled first and then
            // read again, so the icon shows the new state.
            int itemPosition = getAdapterPosition();
            int sectionPosition = CollapsibleSectionAdapter.this.getSectionForAdapterPosition(itemPosition);
            if (view == headerItemView) {
                toggleSection(sectionPosition);
                boolean isCollapsed = CollapsibleSectionAdapter.this.isSectionCollapsed(sectionPosition);
                updateDropdownIcon(isCollapsed);

            }
        }
    }

    public class SectionFooterHolder extends FooterViewHolder  {
        TextView footerText;

        public SectionFooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Flips the library's collapse flag: a collapsed section is expanded and an expanded one is
     * collapsed.
     */
    void toggleSection(int sectionIndex){
        Log.d(TAG, "onToggleSectionCollapse() called with: sectionIndex = [" + sectionIndex + "]");
        boolean isCollapsed = isSectionCollapsed(sectionIndex);
        setSectionIsCollapsed(sectionIndex, !isCollapsed);
    }
    // Maps a flat item position to its section index and the item index within that section.
    public Map<String,String> locatePosition(int position){
        int currentCount = 0;
        int sectionCount = sections.size();
        int sectionIndex = 0;
        int itemIndex = 0;

        // Walks the sections, adding their sizes until the running total passes position. For
        // sizes 3 and 4 and position 5: section 0 gives a total of 3, which is not above 5.
        // Section 1 gives 7, so sectionIndex is 1 and itemIndex is 5 - 3 = 2.
        for(int i=0; i < sectionCount; i++){

            SectionData sectionData = sections.get(i);
            int sectionSize = sectionData.items.size();

            int tempCount = currentCount + sectionSize;
            // A position at or past the total item count never matches and leaves both indices at
            // 0, as does an empty section list. A negative position matches section 0 with a
            // negative itemIndex. Sizes include any null loading marker.
            if(tempCount > position){
                sectionIndex = i;
                itemIndex = position - currentCount;
                break;
            }else {
                currentCount = tempCount;
            }
        }

        // Both results are returned as decimal strings under the keys sectionIndex and itemIndex,
        // so callers must parse them back to int.
        Map<String,String> map = new HashMap<>();
        map.put("sectionIndex", String.valueOf(sectionIndex));
        map.put("itemIndex", String.valueOf(itemIndex));

        return map;
    }
    public void setListener(ViewEventListener listener){
        this.listener = listener;
    }

    /**
     * Holds the progress bar and text of the loading row inflated from R.layout.progress.
     */
    public class LoadingViewHolder extends ItemViewHolder {
        ProgressBar progressBar;
        TextView loadingText;
        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.more_progress);
            loadingText = (TextView) itemView.findViewById(R.id.txtLoadmore);
        }
    }
    /**
     * Clears the flag that is set when the loading row is bound.
     */
    public void resetLoading(){
        this.loading = false;
    }
    /**
     * This callback gets onLoadMore() each time the loading row is bound. If it is null, binding only
     * shows the loading text.
     */
    public void setLoadMoreListener(DoneCallback loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
}
