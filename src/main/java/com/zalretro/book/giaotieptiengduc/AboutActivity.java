/*
 * Shows an information screen. onCreate sets the layout and then bindViews. bindViews makes the
 * back button close the activity and fills the title, header and body text views. Each text is a
 * string resource looked up by base name and by the language index held in MyApplication.
 */
package com.zalretro.book.giaotieptiengduc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupLayout();
        bindViews();
    }

    /**
     * Each text goes through two steps: TranslateUtils.getStringResourceId turns a base name plus
     * the language index into a resource id, and getString loads the text for that id.
     */
    private void bindViews() {
        android.widget.ImageButton backButton = (android.widget.ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        });
        TextView title = (TextView) findViewById(R.id.textView_title_detail);
        // The language index is read once here and reused for all three lookups.
        int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
        title.setText(getString(TranslateUtils.getStringResourceId(this, "title_information", selectedLanguage)));
        TextView header = (TextView) findViewById(R.id.textView_header_info);
        header.setText(getString(TranslateUtils.getStringResourceId(this, "gioi_thieu", selectedLanguage)));
        TextView content = (TextView) findViewById(R.id.textView_content_info);
        content.setText(getString(TranslateUtils.getStringResourceId(this, "intro_book_one", selectedLanguage)));
    }

    private void setupLayout() {

    }
};
