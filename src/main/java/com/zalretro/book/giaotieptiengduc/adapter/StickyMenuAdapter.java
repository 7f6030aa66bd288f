/*
 * Builds a sticky-header settings menu from nested menu data, and can add a section of app search
 * results. populate and addSection fill the sections list. The SectioningAdapter callbacks read
 * that list for counts and for header and row types. The create methods pick a layout and holder
 * for each type, and the bind methods fill it. While binding, they read stored settings from
 * MyApplication and lists from TranslateUtils. They also wire taps and toggles to the
 * SwipeListener, passing the section and the row index within it. setListener has to be called
 * before users interact with rows, because the handlers call the listener directly.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.ImageRequestFactory;
import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.listener.SwipeListener;
import com.zalretro.book.giaotieptiengduc.data.AppResult;
import com.zalretro.book.giaotieptiengduc.model.entity.Category;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.github.angads25.toggle.LabeledSwitch;
import com.github.angads25.toggle.interfaces.OnToggledListener;

import org.zakariya.stickyheaders.SectioningAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class StickyMenuAdapter extends SectioningAdapter {
    @SuppressWarnings("unused")
    static final String TAG = "h";
    /**
     * Used to look up drawables by name, to build the image loader and to read strings while
     * binding.
     */
    private Context context;
    Random random;
    /**
     * The menu model: one entry per section, in display order. All counts and types the library
     * asks for come from here.
     */
    ArrayList<SettingsSection> sections;
    /**
     * Receives every tap and toggle that these rows report.
     */
    SwipeListener listener;

    public StickyMenuAdapter(ArrayList menuData, Context context, int language) {
        super();
        this.context = context;
        populate(menuData, language);
    }

    /**
     * Rebuilds every section from scratch and discards earlier ones, including any added by
     * addSection. Each menuData entry must be a list: element 0 a Map with "TITLE_KEY", element
     * 1 a Map whose "CATEGORY_KEY" is a list of Category. Any other shape fails with a cast or
     * index exception. An empty menuData gives no sections.
     */
    public void populate(ArrayList menuData, int language) {

        random = new Random();
        sections = new ArrayList<>();

        // These local values run from 0 to 5. The switch cases in onCreateItemViewHolder and
        // onBindItemViewHolder use the same numbers.
        int VIEW_TYPE_SETTING = 0;
        int VIEW_TYPE_TEXT_VIEW = VIEW_TYPE_SETTING + 1;
        int VIEW_TYPE_REGULAR = VIEW_TYPE_TEXT_VIEW + 1;
        int VIEW_TYPE_SWITCH = VIEW_TYPE_REGULAR + 1;
        int VIEW_TYPE_TRANSLATE = VIEW_TYPE_SWITCH + 1;
        int VIEW_TYPE_TRANSLATE_SWITCH = VIEW_TYPE_TRANSLATE + 1;

        for( int i= 0; i < menuData.size(); i++){
            int viewType;
            int sectionType;
            // The section's position decides its types. Section 0 gets header type 0 and rows of
            // type 1, and later sections get header type 1. Section 1 starts at row type 3,
            // section 2 uses 0, and any further section uses 2.
            if(i == 0){
                sectionType = VIEW_TYPE_SETTING;
                viewType = VIEW_TYPE_TEXT_VIEW;
            }
            else if(i == 1){
                sectionType = 1;
                viewType = VIEW_TYPE_SWITCH;
            }
            else if(i == 2){
                sectionType = 1;
                viewType = VIEW_TYPE_SETTING;
            }
            else{
                sectionType = 1;
                viewType = VIEW_TYPE_REGULAR;
            }
            // Every cast below fails with a ClassCastException if menuData does not have the shape
            // given above.
            ArrayList sectionData = (ArrayList) menuData.get(i);

            Map titleMap = (Map) sectionData.get(0);
            SettingsSection section = new SettingsSection(sectionType, (String) titleMap.get("TITLE_KEY"));

            Map itemsMap = (Map) sectionData.get(1);

            ArrayList items = (ArrayList) itemsMap.get("CATEGORY_KEY");

            for( int n= 0; n < items.size(); n++){

                Category item = (Category) items.get(n);

                // Only section 1 changes type row by row, and each of its rows resets viewType.
                // Example: with five rows, section 1 gets types 5, 3, 3, 4, 3. Sections 0, 2 and
                // later keep the single type chosen above for every row.
                if( i == 0 || i == 1 || i == 2){

                    if( i == 1){

                        if( n == 0){

                            viewType = VIEW_TYPE_TRANSLATE_SWITCH;
                        }
                        else if( n == 3){

                            viewType = VIEW_TYPE_TRANSLATE;
                        }
                        else{
                            viewType = VIEW_TYPE_SWITCH;
                        }
                    }
                }

                // Rows are titled in Vietnamese unless this is section 0 and language is 0, which
                // switches to English. Later sections ignore language.
                String title = item.vietnamese;
                if(i == 0 && language == 0){

                    title = item.english;
                }

                // For these rows the icon is a drawable resource name, looked up at bind time, and
                // the subtitle is empty.
                section.items.add(new SettingsItem(viewType, title, item.icon,""));
            }

            sections.add(section);
        }
    }

    /**
     * Rows after the removed one move up by one index. Only this section is redrawn. An index
     * outside the list throws from ArrayList.remove.
     */
    public void removeItem(int section, int item) {
        sections.get(section).items.remove(item);
        notifySectionDataSetChanged(section);
    }

    /**
     * Appends one section with header type 1 whose rows all use type 2. The icon field holds
     * getArtworkUrl, which the bind step loads as an image rather than as a drawable name. The
     * subtitle holds the description.
     */
    public void addSection(ArrayList results,String header) {
        // Unlike removeItem, this does not notify the adapter, so the new section appears on the
        // next refresh of the list.
        SettingsSection section = new SettingsSection(1,header);
        for (int i = 0; i < results.size(); i++) {
            // Each entry has to be an AppResult, or the cast throws.
            AppResult result = (AppResult)results.get(i);
            section.items.add(new SettingsItem(2,result.getTrackName(),result.getArtworkUrl(),result.getPrimaryGenreName()));
        }

        sections.add(section);
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int section) {
        return sections.get(section).items.size();
    }

    /**
     * Every section has a header and none has a footer, so the library never needs the footer
     * callbacks.
     */
    @Override
    public boolean doesSectionHaveHeader(int section) {
        return true;
    }

    @Override
    public boolean doesSectionHaveFooter(int section) {
        return false;
    }

    @Override
    public int getSectionHeaderUserType(int section) {
        return sections.get(section).getType();
    }

    @Override
    public int getSectionItemUserType(int section, int item) {
        return sections.get(section).items.get(item).getType();
    }

    @Override
    public int getSectionFooterUserType(int section) {

        return sections.get(section).getHeader().getKind();
    }

    @Override
    public SectioningAdapter.FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        // no footer support
        return null;
    }

    /**
     * viewType is the SettingsItem type. Types 0, 1 and 3 share SwitchViewHolder but use different
     * layouts. Any other value throws.
     */
    @Override
    public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        switch (viewType) {
            case 0:
                itemView = inflater.inflate(R.layout.list_item_icon_text, parent, false);
                return new SwitchViewHolder(itemView);
            case 1:
                itemView = inflater.inflate(R.layout.list_item_icon_text_padding, parent, false);
                return new SwitchViewHolder(itemView);
            case 2:
                itemView = inflater.inflate(R.layout.list_item_application, parent, false);
                return new ApplicationViewHolder(itemView);
            case 3:
                itemView = inflater.inflate(R.layout.list_item_icon_text_switch, parent, false);
                return new SwitchViewHolder(itemView);
            case 4:
                itemView = inflater.inflate(R.layout.list_item_icon_text_subtitle, parent, false);
                return new TranslateViewHolder(itemView);
            case 5:
                itemView = inflater.inflate(R.layout.list_item_icon_text_switch_subtitle, parent, false);
                return new TranslateSwitchViewHolder(itemView);
        }

        throw new IllegalArgumentException("Unrecognized itemType: " + viewType);
    }

    /**
     * Holds the kind that getSectionFooterUserType returns.
     */
    class SectionHeader {
        int kind;

        public int getKind() {
            return kind;
        }
    }

    /**
     * One menu row. For types 0, 1, 3, 4 and 5, icon is a drawable name; for type 2 it is an image
     * source for ImageRequestFactory.
     */
    class SettingsItem {
        int type;
        String title;
        String subtitle;
        String icon;

        public SettingsItem(int type, String title,String icon,String subtitle) {
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.icon = icon;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }

    /**
     * type is the header user type, 0 or 1. title is the header text, and items are the rows in
     * display order.
     */
    public class SettingsSection {
        int type;
        String title;
        ArrayList<SettingsItem> items = new ArrayList<>();
        SectionHeader header;

        public SettingsSection(int type, String title) {
            this.type = type;
            this.title = title;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public SectionHeader getHeader() {
            return header;
        }
    }


    @Override
    public SectioningAdapter.GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // Supplies an empty full-width view as the ghost header that the sectioning library asks
        // for.
        View spaceView = new View(parent.getContext());
        spaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SectioningAdapter.GhostHeaderViewHolder(spaceView);
    }

    @Override
    public SectioningAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;

        // populate gives header type 0 only to section 0. Every other section, including those
        // from addSection, uses type 1.
        switch (headerType) {

            case 0:
                itemView = inflater.inflate(R.layout.list_header_application, parent, false);
                return new ApplicationHeaderViewHolder(itemView);

            case 1:
                itemView = inflater.inflate(R.layout.list_header_title, parent, false);
                return new HeaderViewHolder(itemView);
        }

        throw new IllegalArgumentException("Unrecognized headerType: " + headerType);
    }

    @Override
    public void onBindFooterViewHolder(SectioningAdapter.FooterViewHolder viewHolder, int section, int offset) {
        // no footer support
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, final int section, final int item, int itemType) {

        SettingsSection s = sections.get(section);

        switch (itemType) {
            case 0:
            // Types 0 and 1 bind the same way; only their layouts differ.
            case 1:

                SwitchViewHolder switchViewHolder = (SwitchViewHolder) viewHolder;
                switchViewHolder.titleView.setText(s.items.get(item).getTitle());

                String icon = s.items.get(item).getIcon();

                Resources r = context.getResources();
                // getIdentifier returns 0 when no drawable has that name. In that case
                // icon_difference is used, so a row whose name is missing still gets an icon.
                int drawableId = r.getIdentifier(icon, "drawable", context.getPackageName());

                if(drawableId == 0){
                    drawableId = r.getIdentifier("icon_difference", "drawable", context.getPackageName());
                }

                switchViewHolder.iconView.setImageResource(drawableId);

                // The tap reports the section and row as they were at bind time.
                switchViewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onMenuItemClick(view,section,item);
                    }
                });
                break;



            case 2:
                ApplicationViewHolder applicationViewHolder = (ApplicationViewHolder) viewHolder;
                applicationViewHolder.titleView.setText(s.items.get(item).getTitle());
                applicationViewHolder.subtitleView.setText(s.items.get(item).getSubtitle());

                // Here the icon string is handed to ImageRequestFactory as an image source, not
                // looked up as a resource.
                ImageRequestFactory.with(context).load(this.sections.get(section).items.get(item).getIcon()).into(applicationViewHolder.iconView);

                applicationViewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onMenuItemClick(applicationViewHolder.rowView,section,item);
                    }
                });
                break;


            case 3:

                switchViewHolder = (SwitchViewHolder) viewHolder;
                switchViewHolder.titleView.setText(s.items.get(item).getTitle());

                icon = s.items.get(item).getIcon();

                r = context.getResources();
                drawableId = r.getIdentifier(icon, "drawable", context.getPackageName());
                switchViewHolder.iconView.setImageResource(drawableId);

                // In section 1, row 1 mirrors isDictionaryEnabled and row 2 mirrors isRepeatEnabled.
                // Other rows leave the switch as the recycled view had it. The switch is set only
                // when it differs from the stored value.
                if(item == 1){

                    boolean dictionaryEnabled = MyApplication.getInstance().isDictionaryEnabled();

                    if( switchViewHolder.switchView.isOn() != dictionaryEnabled){

                        switchViewHolder.switchView.setOn(dictionaryEnabled);
                    }
                }
                else if(item == 2){

                    boolean repeatEnabled = MyApplication.getInstance().isRepeatEnabled();

                    if( switchViewHolder.switchView.isOn() != repeatEnabled){

                        switchViewHolder.switchView.setOn(repeatEnabled);
                    }
                }

                // Only rows 1 and 2 forward toggles, each to its own listener method. Toggles on
                // other rows of this type are ignored.
                switchViewHolder.switchView.setOnToggledListener(new OnToggledListener() {
                    @Override
                    public void onSwitched(LabeledSwitch label, boolean isOn) {

                        if(item == 1) {

                            listener.onDictionaryToggled(label, isOn, section, item);
                        }
                        else if(item == 2) {
                            listener.onRepeatToggled(label,isOn, section, item);
                        }
                    }
                });
                break;


            case 4:
                TranslateViewHolder translateViewHolder = (TranslateViewHolder) viewHolder;
                translateViewHolder.titleView.setText(s.items.get(item).getTitle());

                icon = s.items.get(item).getIcon();

                r = context.getResources();
                drawableId = r.getIdentifier(icon, "drawable", context.getPackageName());
                translateViewHolder.iconView.setImageResource(drawableId);

                // getTranslatorIndex is used directly as an index into getTranslatorLinks, so it must
                // lie within that list.
                int selected = MyApplication.getInstance().getTranslatorIndex();

                // Each entry of the translator list is a Map, and its display name is under
                // NAME_KEY.
                ArrayList<Map> translators = TranslateUtils.getTranslatorLinks();
                Map translator = translators.get(selected);
                String name = (String) translator.get("NAME_KEY");

                translateViewHolder.translateTitleView.setText(name);
                break;

            case 5:
                TranslateSwitchViewHolder translateSwitchViewHolder = (TranslateSwitchViewHolder) viewHolder;
                translateSwitchViewHolder.titleView.setText(s.items.get(item).getTitle());

                icon = s.items.get(item).getIcon();

                r = context.getResources();
                drawableId = r.getIdentifier(icon, "drawable", context.getPackageName());
                translateSwitchViewHolder.iconView.setImageResource(drawableId);

                // A getSchedulerIndex of -1 turns the switch off and hides the translate row. Any other
                // value turns the switch on, shows the row, and indexes the second list of
                // getSchedulerOptions, so it must lie within that list.
                selected = MyApplication.getInstance().getSchedulerIndex();

                if( selected == -1){

                    if( translateSwitchViewHolder.switchView.isOn() == true){

                        translateSwitchViewHolder.switchView.setOn(false);
                    }

                    translateSwitchViewHolder.translateRow.setVisibility(View.GONE);
                }
                else{

                    if( translateSwitchViewHolder.switchView.isOn() == false){

                        translateSwitchViewHolder.switchView.setOn(true);
                    }

                    translateSwitchViewHolder.translateRow.setVisibility(View.VISIBLE);

                    // Of the lists in getSchedulerOptions, only the one at index 1 is read here,
                    // and it gives the interval name.
                    ArrayList<ArrayList<String>> schedulerOptions = TranslateUtils.getSchedulerOptions();

                    ArrayList<String> intervalNames = schedulerOptions.get(1);


                    String reminderTime = MyApplication.getInstance().getReminderTime();

                    // The switch's on-label is replaced with the stored reminder time, so the on
                    // state shows that time.
                    translateSwitchViewHolder.switchView.setLabelOn(reminderTime);

                    String intervalName = intervalNames.get(selected);
                    translateSwitchViewHolder.translateTitleView.setText(intervalName);

                }

                // Every toggle, on or off, goes to onReminderToggled with the indices from bind
                // time.
                translateSwitchViewHolder.switchView.setOnToggledListener(new OnToggledListener() {
                    @Override
                    public void onSwitched(LabeledSwitch label, boolean isOn) {

                        listener.onReminderToggled(label, isOn, section, item);
                    }
                });

                // Taps on the title and on the row around it both reach onReminderClick; the title
                // passes the indices from bind time.
                translateSwitchViewHolder.translateTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onReminderClick(translateSwitchViewHolder.translateTitleView, section, item);
                    }
                });
                break;

            default:
                throw new IllegalArgumentException("Unrecognized itemType: " + itemType);
        }
    }

    /**
     * Header type 1 shows only the section title. Type 0 also shows a subtitle, read from the
     * "nav_header_subtitle" string resource for the current language.
     */
    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, final int section, final int headerType) {
        final SettingsSection s = sections.get(section);

        switch (headerType) {
            case 1:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                headerViewHolder.titleView.setText(s.getTitle());
                break;
            case 0:

                ApplicationHeaderViewHolder applicationHeaderViewHolder = (ApplicationHeaderViewHolder) viewHolder;
                applicationHeaderViewHolder.titleView.setText(s.getTitle());

                int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();

                String title = context.getString(TranslateUtils.getStringResourceId(context,"nav_header_subtitle", selectedLanguage));

                applicationHeaderViewHolder.subtitleView.setText(title);
                break;

            default:
                throw new IllegalArgumentException("Unrecognized headerType: " + headerType);
        }
    }

    /**
     * Holder for type 2 rows, the ones from addSection.
     */
    public class ApplicationViewHolder extends SectioningAdapter.ItemViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
        LinearLayout rowView;

        public ApplicationViewHolder(View itemView) {
            super(itemView);
            rowView = (LinearLayout) itemView.findViewById(R.id.row_application);
            titleView = (TextView) itemView.findViewById(R.id.textView);
            iconView = (ImageView) itemView.findViewById(R.id.iconView);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitleView);
        }
    }

    public class ApplicationHeaderViewHolder extends SectioningAdapter.HeaderViewHolder {
        TextView titleView;
        TextView subtitleView;

        public ApplicationHeaderViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.textView);
            subtitleView = (TextView) itemView.findViewById(R.id.header_subtitle_View);
        }
    }

    /**
     * Holder for type 4 rows. Only the translate sub-row is clickable.
     */
    public class TranslateViewHolder extends SectioningAdapter.ItemViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView translateTitleView;
        ImageView iconView;
        LinearLayout translateRow;

        public TranslateViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView);
            iconView = (ImageView) itemView.findViewById(R.id.iconView);

            translateRow = (LinearLayout) itemView.findViewById(R.id.select_translate_View);
            translateTitleView = (TextView) itemView.findViewById(R.id.select_translate_titleView);

            translateRow.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The position is worked out when the tap happens, not taken from bind time. The flat
            // adapter position maps to a section, and then to the row index within that section.
            int itemIndex = getAdapterPosition();
            int section = StickyMenuAdapter.this.getSectionForAdapterPosition(itemIndex);

            if (v == translateRow) {

                listener.onTranslatorClick(v, section, StickyMenuAdapter.this.getPositionOfItemInSection(section, itemIndex));
            }
        }
    }

    /**
     * Holder for type 5 rows. A tap on the sub-row is resolved from the current position like in
     * TranslateViewHolder, while the title inside it has its own handler set at bind time.
     */
    public class TranslateSwitchViewHolder extends SectioningAdapter.ItemViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView translateTitleView;
        ImageView iconView;
        LinearLayout translateRow;
        LabeledSwitch switchView;

        public TranslateSwitchViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView);
            iconView = (ImageView) itemView.findViewById(R.id.iconView);
            switchView = (LabeledSwitch) itemView.findViewById(R.id.labeledSwitch);

            translateRow = (LinearLayout) itemView.findViewById(R.id.select_translate_View);
            translateTitleView = (TextView) itemView.findViewById(R.id.select_translate_titleView);

            translateRow.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            int itemIndex = getAdapterPosition();
            int section = StickyMenuAdapter.this.getSectionForAdapterPosition(itemIndex);

            if (v == translateRow) {

                listener.onReminderClick(v, section, StickyMenuAdapter.this.getPositionOfItemInSection(section, itemIndex));
            }
        }
    }

    /**
     * Holder for row types 0, 1 and 3. Only the type 3 bind reads or changes switchView.
     */
    public class SwitchViewHolder extends SectioningAdapter.ItemViewHolder {

        TextView titleView;
        ImageView iconView;
        LinearLayout rowView;
        LabeledSwitch switchView;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView);
            iconView = (ImageView) itemView.findViewById(R.id.iconView);
            rowView = (LinearLayout) itemView.findViewById(R.id.rowTitleIconView);
            switchView = (LabeledSwitch) itemView.findViewById(R.id.labeledSwitch);
        }
    }

    /**
     * Holder for header type 1, which shows only the title.
     */
    public class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {

        TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView);
        }
    }

    /**
     * Replaces the receiver for every handler bound from now on. Handlers already bound also read
     * this field, so they use the new listener too.
     */
    public void setListener(SwipeListener sliding_listener) {
        listener = sliding_listener;
    }
}
