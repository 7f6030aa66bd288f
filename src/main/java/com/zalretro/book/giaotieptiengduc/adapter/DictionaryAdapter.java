/*
 * Supplies a sticky-header sectioned list of dictionary rows grouped under plain titles, using the
 * same SectioningAdapter contract as the phrase list. Sections come from parallel title and item
 * lists. Each item is a WordEntry, or is otherwise read as a WordPair, and is shown as a title
 * line and a meaning line, each hidden when empty. A row tap sends ValueListener a flat index from
 * TranslateUtils.countDictionaryItemsBefore together with the section and item index, and
 * setListener must supply that listener before rows are tapped. Headers only show a bold title
 * with no collapse control, and no section has a footer.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.data.WordEntry;
import com.zalretro.book.giaotieptiengduc.data.WordPair;
import com.zalretro.book.giaotieptiengduc.listener.ValueListener;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

import org.zakariya.stickyheaders.SectioningAdapter;

import java.util.ArrayList;
import java.util.Random;

public class DictionaryAdapter extends SectioningAdapter {
    static final String TAG = DictionaryAdapter.class.getSimpleName();

    private Context context;
    Random random = new Random();
    ValueListener listener;


    /**
     * The order of this list is the section index the library passes back to every count and bind
     * call.
     */
    ArrayList<Section> sections = new ArrayList<>();

    /**
     * Titles and item lists are matched by index, so phraseLists needs at least titles.size()
     * entries or get(i) throws. Each section keeps the caller's item list itself.
     */
    public DictionaryAdapter(ArrayList<String> titles
            , ArrayList<ArrayList> phraseLists, Context context){
        this.context = context;
        for (int i = 0, s = titles.size(); i < s; i++) {
            Section section = new Section(titles.get(i), phraseLists.get(i));
            sections.add(section);
        }

    }
    /**
     * A null titles list empties the current sections in place. Otherwise a new list replaces the old
     * one, built the same way as in the constructor.
     */
    public void setData(ArrayList<String> titles, ArrayList<ArrayList> phraseLists){
        if(titles == null){
            sections.clear();
        }else{
            sections = new ArrayList<>();
            for (int i = 0, s = titles.size(); i < s; i++) {
                Section section = new Section(titles.get(i), phraseLists.get(i));
                sections.add(section);
            }
        }
    }
    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int i) {
        // The count is the current size of the caller's list held by the Section.
        return sections.get(i).items.size();
    }

    @Override
    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        // Every item uses view type 0, so every row is a RowHolder.
        return 0;
    }

    @Override
    public int getSectionFooterUserType(int i) {
        return sections.get(i).getFooter().getType();
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                return new RowHolder(inflater.inflate(R.layout.recycler_item_dictionary_row, parent, false));
            default:
                throw new IllegalArgumentException("Unrecognized itemType: " + viewType);
        }
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1:
                return new HeaderHolder(inflater.inflate(R.layout.list_header_title, parent, false));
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
        View view = new View(parent.getContext());
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return new GhostHeaderViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int viewType) {
        Section section = sections.get(sectionIndex);
        // Both strings start empty, so a field that is never filled leaves its line hidden below.
        String titlePhrase = "";
        String meanPhrase = "";
        switch (viewType) {
            case 0:
                RowHolder holder = (RowHolder) viewHolder;
                int flatIndex = TranslateUtils.countDictionaryItemsBefore(sections, sectionIndex, itemIndex);
                Object obj = section.getItems().get(itemIndex);
                // A WordEntry gives its phrase text as the title and its meanings list joined by
                // TranslateUtils.joinLines. Any other item is cast to WordPair, with first as the
                // title and second as the meaning. An item of some other type throws
                // ClassCastException here.
                if(obj instanceof WordEntry){
                    WordEntry wordEntry = (WordEntry) obj;
                    titlePhrase = wordEntry.getPhrase().getText();
                    // toBullet is applied only to non-empty text, so null and "" pass through
                    // unchanged and the line is hidden.
                    if(titlePhrase != null && titlePhrase.length() > 0){
                        titlePhrase = TranslateUtils.toBullet(titlePhrase);
                    }
                    if(wordEntry.getMeanings() != null && wordEntry.getMeanings().size() >0){
                        meanPhrase = TranslateUtils.joinLines(wordEntry.getMeanings());
                    }
                }else{
                    WordPair wordPair = (WordPair) obj;
                    titlePhrase = wordPair.getFirst();
                    if(titlePhrase != null && titlePhrase.length() > 0){
                        titlePhrase = TranslateUtils.toBullet(titlePhrase);
                    }
                    meanPhrase = wordPair.getSecond();
                    if(meanPhrase != null && meanPhrase.length() > 0){
                        meanPhrase = TranslateUtils.toBullet(meanPhrase);
                    }
                }
                // Visibility is set in both branches because holders are reused, and a line hidden
                // for one row would otherwise stay hidden for the next.
                if(titlePhrase != null && titlePhrase.length() > 0){
                    holder.titleText.setVisibility(View.VISIBLE);
                    holder.titleText.setText(titlePhrase);
                }else{
                    holder.titleText.setVisibility(View.GONE);
                }

                if(meanPhrase != null && meanPhrase.length() > 0){
                    holder.meaningText.setVisibility(View.VISIBLE);
                    holder.meaningText.setText(meanPhrase);
                }else{
                    holder.meaningText.setVisibility(View.GONE);
                }
                // The handler captures flatIndex, sectionIndex and itemIndex as of this bind and
                // is replaced on every rebind.
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onRowClick(flatIndex,sectionIndex, itemIndex);
                    }
                });
                break;
        }
    }

    @Override
    public void onBindFooterViewHolder(FooterViewHolder holder, int sectionIndex, int viewType) {
        Section section = sections.get(sectionIndex);
        switch (viewType) {
            // Only footer type 0 is handled, and any other type throws. doesSectionHaveFooter
            // returns false for every section.
            case 0:
                FooterHolder sectionFooterHolder = (FooterHolder) holder;
                sectionFooterHolder.footerText.setText(section.footer.getText());
                break;
            default:
                throw new IllegalArgumentException("Unrecognized footerType: " + viewType);
        }
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int sectionIndex, int viewType) {
        Section section = sections.get(sectionIndex);
        switch (viewType) {
            case 1:
                HeaderHolder headerHolder = (HeaderHolder) holder;
                // Only the title is bound. Headers here have no collapse icon to update.
                headerHolder.titleView.setText(section.getTitle());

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
    public class RowHolder extends ItemViewHolder {
        TextView titleText;
        TextView meaningText;
        RelativeLayout rowView;
        public RowHolder(View itemView) {
            super(itemView);
            titleText =  (TextView) itemView.findViewById(R.id.textView_TitlePhrase);
            meaningText = (TextView) itemView.findViewById(R.id.textView_MeanPhrase);
            rowView = (RelativeLayout) itemView.findViewById(R.id.view_item_row);
        }
    }

    /**
     * Header view for dictionary sections: a bold black title on a white row with the show/hide
     * area hidden. It registers no click handler, so sections here cannot be collapsed from the
     * header.
     */
    public class HeaderHolder extends HeaderViewHolder {
        TextView titleView;
        RelativeLayout showHideView;
        LinearLayout headerItemView;

        public HeaderHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.textView);
            titleView.setTextColor(Color.BLACK);
            titleView.setTypeface(null, Typeface.BOLD);
            showHideView = (RelativeLayout) itemView.findViewById(R.id.showHideView);
            showHideView.setVisibility(View.GONE);
            headerItemView = (LinearLayout) itemView.findViewById(R.id.id_header_item_view);
            headerItemView.setBackgroundColor(Color.WHITE);
        }

    }

    public class FooterHolder extends FooterViewHolder {
        TextView footerText;

        public FooterHolder(View itemView) {
            super(itemView);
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
     * Holds one section's title and the caller's untyped item list by reference. The binder
     * expects each item to be a WordEntry or a WordPair.
     */
    public class Section {


        SectionFooter footer;
        String title;
        ArrayList items;


        public Section(String title, ArrayList items) {
            this.title = title;
            this.items = items;
        }

        public String getTitle() {
            return title;
        }

        public ArrayList getItems() {
            return items;
        }



        public SectionFooter getFooter() {
            return footer;
        }

    }
    public void setListener(ValueListener listener){
        this.listener = listener;
    }

}
