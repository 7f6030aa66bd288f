/*
 * Holds the icon, title, description and install button views of one app row. Each is looked up
 * once by id in the constructor, so binding code can set them without searching again.
 */
package com.zalretro.book.giaotieptiengduc.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.R;

public class AppViewHolder extends BaseViewHolder{
    public ImageView iconImage;
    public TextView titleText;
    public TextView descText;
    public Button installButton;

    public AppViewHolder(View view) {
        super(view);
        iconImage = view.findViewById(R.id.imgIconApp);
        titleText = view.findViewById(R.id.tvTitleApp);
        descText = view.findViewById(R.id.tvDescApp);
        installButton = view.findViewById(R.id.btnInstallApp);
    }
}
