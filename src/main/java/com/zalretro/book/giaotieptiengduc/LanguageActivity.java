/*
 * Lets the user pick one of two interface languages and apply it. Tapping a row stores the pending
 * choice in selectedLanguage and moves the checkmark. Done saves the choice through
 * TranslateUtils, sends an UPDATE_LANGUAGE_BROADCAST_KEY broadcast and closes the screen, but only
 * when the choice differs from the app's current language. Labels are filled once, from the
 * current language.
 */
package com.zalretro.book.giaotieptiengduc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

public class LanguageActivity extends AppCompatActivity {
    /**
     * Pending choice: 0 for the first row and 1 for the second; it starts as the app's language
     * and is saved only by Done.
     */
    int selectedLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        this.initPlaceholder();
        this.setupListeners();
    }

    private void setupListeners() {
        // back button
        ImageButton backButton = (ImageButton) this.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LanguageActivity.this.finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // done button
        final Button doneButton = (Button) this.findViewById(R.id.doneButton_language);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int previousLanguage = MyApplication.getInstance().getSelectedLanguage();
                // When the pending choice equals the current language, Done does nothing and the
                // screen stays open.
                if (selectedLanguage != previousLanguage) {
                    //save new language
                    TranslateUtils.saveLanguage(selectedLanguage, LanguageActivity.this);
                    //update when language updated
                    LanguageActivity.this.sendBroadcastAction("UPDATE_LANGUAGE_BROADCAST_KEY");
                    // Finishing comes after the save and the broadcast, so both have been issued
                    // before the screen closes.
                    try {
                        LanguageActivity.this.finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        RelativeLayout menu1 = (RelativeLayout) this.findViewById(R.id.row_menu1);
        RelativeLayout menu2 = (RelativeLayout) this.findViewById(R.id.row_menu2);
        final ImageView check1 = (ImageView) this.findViewById(R.id.check_menu1);
        final ImageView check2 = (ImageView) this.findViewById(R.id.check_menu2);

        menu1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Re-tapping the row that is already chosen returns early and leaves the
                // checkmarks as they are.
                if (selectedLanguage == 0) {
                    return;
                }
                selectedLanguage = 0;
                // Adding 1 turns the 0-based choice into the 1-based selection that
                // updateCheckmarks expects: choice 0 becomes 1, which shows check1.
                LanguageActivity.this.updateCheckmarks(selectedLanguage + 1, check1, check2);
            }
        });
        menu2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedLanguage == 1) {
                    return;
                }
                selectedLanguage = 1;
                LanguageActivity.this.updateCheckmarks(selectedLanguage + 1, check1, check2);
            }
        });
        //update
        selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
        this.updateCheckmarks(selectedLanguage + 1, check1, check2);

        this.applyLabels();
    }

    /**
     * Selection 1 shows only check1 and 2 shows only check2; any other value changes neither, so a
     * stored language of 2 would pass 3 and leave both checkmarks as the layout set them.
     */
    private void updateCheckmarks(int selection, ImageView check1, ImageView check2) {
        if (selection == 1) {
            check1.setVisibility(View.VISIBLE);
            check2.setVisibility(View.GONE);
        } else if (selection == 2) {
            check1.setVisibility(View.GONE);
            check2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the app's saved language, not the pending selection, so tapping a row does not relabel
     * this screen.
     */
    private void applyLabels() {
        int savedLanguage = MyApplication.getInstance().getSelectedLanguage();
        String title_language = this.getString(TranslateUtils.getStringResourceId(this, "title_language", savedLanguage));
        String title_done = this.getString(TranslateUtils.getStringResourceId(this, "title_done", savedLanguage));
        String title_english = this.getString(TranslateUtils.getStringResourceId(this, "title_english", savedLanguage));
        String title_vietnam = this.getString(TranslateUtils.getStringResourceId(this, "title_vietnam", savedLanguage));

        //labels
        TextView textView_title = (TextView) this.findViewById(R.id.textView_title_detail);
        textView_title.setText(title_language);
        Button doneButton = (Button) this.findViewById(R.id.doneButton_language);
        doneButton.setText(title_done);
        TextView textView1 = (TextView) this.findViewById(R.id.textView_flag1);
        textView1.setText(title_english);
        TextView textView2 = (TextView) this.findViewById(R.id.textView_flag2);
        textView2.setText(title_vietnam);
    }

    private void initPlaceholder() {

    }

    /**
     * Sends an implicit broadcast with only the action set, so any receiver registered for that
     * action string receives it.
     */
    public void sendBroadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        LanguageActivity.this.sendBroadcast(intent);
    }

}
