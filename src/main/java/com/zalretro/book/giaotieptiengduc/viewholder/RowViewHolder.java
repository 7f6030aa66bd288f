/*
 * Holds the views of one phrase row: its foreground, number, main and sub text, six image buttons,
 * two background layouts and a sub-button view. The constructor looks each one up once by id.
 */
package com.zalretro.book.giaotieptiengduc.viewholder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.R;

public class RowViewHolder extends BaseViewHolder {
    public View rowForeground;
    public TextView sttText;
    public TextView mainText;
    public TextView subText;
    public ImageButton audioButton;
    public ImageButton favoriteButton;
    public ImageButton detailButton;
    public ImageButton writeButton;
    public ImageButton copyButton;
    public ImageButton translateButton;
    public RelativeLayout deleteBackground;
    public RelativeLayout updateBackground;
    public View viewButtonSub;

    public RowViewHolder(View v) {
        super(v);
        // With a null view the lookups are skipped, so every field stays null and callers must not
        // assume any view is present.
        if (v == null) return;
        // An id absent from the inflated layout leaves its field null, since findViewById returns
        // null for it; the same holds for every lookup below.
        rowForeground = v.findViewById(R.id.rowFG);
        sttText = v.findViewById(R.id.sttText);
        mainText = v.findViewById(R.id.mainText);
        subText = v.findViewById(R.id.subText);
        audioButton = v.findViewById(R.id.audioButton);
        favoriteButton = v.findViewById(R.id.favoriteButton);
        detailButton = v.findViewById(R.id.detailButton);
        writeButton = v.findViewById(R.id.writeButton);
        copyButton = v.findViewById(R.id.copyButton);
        translateButton = v.findViewById(R.id.translateButton);
        deleteBackground = v.findViewById(R.id.btnDelete_BG);
        updateBackground = v.findViewById(R.id.btnUpdate_BG);
        viewButtonSub = v.findViewById(R.id.viewButton_Sub);
    }
}
