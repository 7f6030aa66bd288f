/*
 * Shows a fixed menu of three game modes in a RecyclerView. Each row has a localized title and
 * description, a mode icon, a medal icon, and that mode's score and rank read from MyApplication.
 * Text is looked up by resource name for the selected language through
 * TranslateUtils.getStringResourceId on every bind, so a rebind picks up a language change. A tap
 * on a row's foreground reports its position through OnItemClickListener. The handler calls the
 * listener directly, so setListener must run before rows are tapped.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder>  {
    Context context;

    /**
     * Receives the tapped view and the row position, which is 0, 1 or 2.
     */
    public interface OnItemClickListener {
        void onItemClick(View view , int position);
    }
    OnItemClickListener listener;

    public MenuAdapter(Context context) {

        this.context = context;
    }
    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        // The count is fixed at 3, and bindItem maps those three positions to modes.
        return 3;
    }

    public MenuViewHolder createHolder(ViewGroup parent, int viewType){

        // Inflates with the adapter's own context rather than the parent's.
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.recycler_swipe_item_game_menu, parent, false);
        return new MenuViewHolder(itemView);
    }

    public void bindItem(MenuViewHolder holder, final int position) {
        int pointVal = 0;
        int rankVal = 0;
        int imageResource = 0, rankResource = 0;

        // The language is read on each bind, and all six mode strings are resolved before the
        // branch picks two of them.
        int currentLanguage = MyApplication.getInstance().getSelectedLanguage();
        String title = "", description = "", titleReading ="", descriptionReading ="";
        String titleListening ="", descriptionListening ="";
        String titleQuickQuizzes ="", descriptionQuickQuizzes ="";

        int titleReadingId = TranslateUtils.getStringResourceId(context,"text_mode_1_title", currentLanguage);
        int descriptionReadingId = TranslateUtils.getStringResourceId(context,"text_mode_1_des", currentLanguage);
        int titleListeningId = TranslateUtils.getStringResourceId(context,"text_mode_2_title", currentLanguage);
        int descriptionListeningId = TranslateUtils.getStringResourceId(context,"text_mode_2_des", currentLanguage);

        int titleQuickQuizzesId = TranslateUtils.getStringResourceId(context,"text_mode_3_title", currentLanguage);
        int descriptionQuickQuizzesId = TranslateUtils.getStringResourceId(context,"text_mode_3_des", currentLanguage);

        titleReading = context.getString(titleReadingId);
        descriptionReading = context.getString(descriptionReadingId);
        titleListening = context.getString(titleListeningId);
        descriptionListening = context.getString(descriptionListeningId);
        titleQuickQuizzes = context.getString(titleQuickQuizzesId);
        descriptionQuickQuizzes = context.getString(descriptionQuickQuizzesId);
        // These defaults are overwritten by every branch below.
        title = titleReading;
        description = descriptionReading;
        // Position 0 uses the text_mode_1 strings, ic_true and ic_brozen_medal, with the
        // ChooseTrue score and rank. Position 1 uses text_mode_2, ic_false, ic_silver_medal and
        // the ChooseFalse values. Any other position falls through to text_mode_3, ic_truefalse,
        // ic_gold_medal and the TrueOrFalse values.
        if(position == 0 ){
            title = titleReading;
            description = descriptionReading;
            imageResource = R.drawable.ic_true;
            rankResource = R.drawable.ic_brozen_medal;
            pointVal = MyApplication.getInstance().getChooseTrueScore();
            rankVal = MyApplication.getInstance().getChooseTrueRank();
        }else if(position == 1 ){
            title = titleListening;
            description = descriptionListening;
            imageResource = R.drawable.ic_false;
            rankResource = R.drawable.ic_silver_medal;
            pointVal = MyApplication.getInstance().getChooseFalseScore();
            rankVal = MyApplication.getInstance().getChooseFalseRank();
        }else {
            title = titleQuickQuizzes;
            description = descriptionQuickQuizzes;
            imageResource = R.drawable.ic_truefalse;
            rankResource = R.drawable.ic_gold_medal;
            pointVal = MyApplication.getInstance().getTrueOrFalseScore();
            rankVal = MyApplication.getInstance().getTrueOrFalseRank();
        }

        holder.modeIcon.setImageResource(imageResource);
        holder.rankIcon.setImageResource(rankResource);
        holder.modeName.setText(title);
        holder.modeDescription.setText(description);
        // The handler is replaced on each bind and reports the position captured at that bind.
        holder.rowFg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position);

            }
        });

        int pointTextId = TranslateUtils.getStringResourceId(context,"score", currentLanguage);
        int rankTextId = TranslateUtils.getStringResourceId(context,"rank", currentLanguage);
        String pointText = context.getString(pointTextId);
        String rankText = context.getString(rankTextId);

        // Each line shows the localized label, a colon and the number. For example, a score of 120
        // shows as the "score" label followed by ": 120".
        holder.pointText.setText(pointText + ": " + String.valueOf(pointVal));
        holder.rankText.setText(rankText + ": " + String.valueOf(rankVal));
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the row's views. rowFg is the view that takes taps.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {
        TextView modeName, modeDescription
                ,pointText, rankText
                ;
        ImageView  modeIcon , rankIcon;
        View rowFg;

        public MenuViewHolder(View itemView) {
            super(itemView);
            rowFg = itemView.findViewById(R.id.rowFG);
            modeIcon = (ImageView) itemView.findViewById(R.id.iconModeView);
            rankIcon = (ImageView) itemView.findViewById(R.id.iconRankView);
            modeName = (TextView) itemView.findViewById(R.id.modeNameText);
            modeDescription = (TextView) itemView.findViewById(R.id.modeDescriptionText);
            pointText = (TextView) itemView.findViewById(R.id.pointText);
            rankText = (TextView) itemView.findViewById(R.id.rankText);
        }
    }

}
