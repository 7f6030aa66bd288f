/*
 * Collects a user's feedback message and email, adds the device and app details shown on screen,
 * and writes them as one new record under the "Feedback" node of the Firebase Realtime Database.
 * onCreate gets the database root, wires the views and logs an analytics event. The send button
 * checks the email, then the message, then connectivity, and only then pushes the record and shows
 * a dialog whose OK closes the screen. A topic popup is built on first use and reused after that;
 * it sets the topic title that is sent with the record. Every label comes from TranslateUtils
 * string lookups keyed by the app's selected language.
 */
package com.zalretro.book.giaotieptiengduc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.book.giaotieptiengduc.adapter.MenuSelectedAdapter;
import com.zalretro.book.giaotieptiengduc.listener.ViewMoveListener;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Shows the chosen topic; whatever text it holds when Send is tapped goes into the record as
     * Topic, including the layout's initial text if no topic was picked.
     */
    TextView topicTitle;
    /**
     * Null until the first showMenuTopicPopup call builds it; later calls reuse it, so its topic
     * labels stay in the language that was active when it was first opened.
     */
    PopupWindow topicPopup;
    RecyclerView topicRecycler;
    MenuSelectedAdapter topicAdapter;
    LinearLayout topicSelector;
    EditText emailField;
    EditText feedbackField;
    TextView deviceNameView;
    TextView deviceVersionView;
    TextView appNameView;
    TextView appVersionView;
    TextView appBuildView;
    /**
     * Root reference of the default Firebase database; the send handler writes under its
     * "Feedback" child.
     */
    private DatabaseReference database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // The database reference is set before the views are wired, so it already exists whenever
        // a send click can run.
        this.initDatabase();
        this.initViews();
        this.logGotoFeedbackEvent();
    }

    private void initDatabase() {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        this.database = firebaseDatabase.getReference();
    }

    /**
     * Logs one SELECT_CONTENT analytics event with a fixed item id, item name and content type
     * "link" each time onCreate runs.
     */
    private void logGotoFeedbackEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("android_goto_feedback", "Goto feedback");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-goto_feedback");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Goto feedback");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "link");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Listeners are attached before the field views are looked up; this works because the handlers
     * read those fields only when clicked, after initViews has returned.
     */
    private void initViews() {
        ImageButton backButton = (ImageButton) this.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FeedbackActivity.this.finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        //set title feedback
        TextView textView_title = (TextView) this.findViewById(R.id.textView_title_detail);
        // The title is set once at creation from the selected language and is not refreshed if the
        // language changes while this screen is open.
        int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
        int selectedResId = TranslateUtils.getStringResourceId(this, "title_feedback", selectedLanguage);
        textView_title.setText(this.getString(selectedResId));

        Button sendButton = (Button) this.findViewById(R.id.sendButton_feedback);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception in the send flow is caught and printed, so a failure leaves the
                // screen open and shows the user nothing.
                try {
                    //validate
                    //check valid email
                    String emailText = FeedbackActivity.this.emailField.getText().toString().trim();
                    // Resolves every message the branches below may show: the success text, the OK
                    // label and the three error toasts.
                    Context context = FeedbackActivity.this;
                    int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
                    int selectedResId = TranslateUtils.getStringResourceId(context, "title_send_feedback_successfully", selectedLanguage);
                    String message = context.getString(selectedResId);
                    selectedResId = TranslateUtils.getStringResourceId(context, "title_ok", selectedLanguage);
                    final String ok_title = context.getString(selectedResId);
                    selectedResId = TranslateUtils.getStringResourceId(context, "title_check_internet_connection", selectedLanguage);
                    final String not_internet_title = context.getString(selectedResId);
                    selectedResId = TranslateUtils.getStringResourceId(context, "title_error_input_feedback", selectedLanguage);
                    final String error_input_feedback = context.getString(selectedResId);
                    selectedResId = TranslateUtils.getStringResourceId(context, "title_error_input_email", selectedLanguage);
                    final String error_input_email = context.getString(selectedResId);
                    // The email is checked first; an invalid email returns here, so the message is
                    // not checked and nothing is sent.
                    boolean isValid = TranslateUtils.isValidEmail(emailText);
                    if (!isValid) {
                        Toast.makeText(FeedbackActivity.this, error_input_email, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //check feedback input not empty
                    String feedbackText = FeedbackActivity.this.feedbackField.getText().toString().trim();
                    // The trimmed length decides the branch: a message of only spaces trims to ""
                    // with length 0 and gets the error toast in the else branch.
                    if (feedbackText.length() > 0) {
                        //firebase ---
                        String topic = FeedbackActivity.this.topicTitle.getText().toString();
                        String deviceName = FeedbackActivity.this.deviceNameView.getText().toString();
                        String deviceVersion = FeedbackActivity.this.deviceVersionView.getText().toString();
                        String appName = FeedbackActivity.this.appNameView.getText().toString();
                        String appversion = FeedbackActivity.this.appVersionView.getText().toString();
                        String appbuild = FeedbackActivity.this.appBuildView.getText().toString();
                        // Eight string entries under fixed key names; the values are copied from
                        // the on-screen text, so the device and app fields send exactly what
                        // initViews displayed.
                        Map<String, String> feedbackMap = new HashMap<String, String>();
                        feedbackMap.put("Email", emailText);
                        feedbackMap.put("Content", feedbackText);
                        feedbackMap.put("Topic", topic);
                        feedbackMap.put("DeviceName", deviceName);
                        feedbackMap.put("DeviceVersion", deviceVersion);
                        feedbackMap.put("AppName", appName);
                        feedbackMap.put("AppVersion", appversion);
                        feedbackMap.put("AppBuild", appbuild);
                        // When the network is not connected
                        // nothing is written and the screen stays open.
                        if (!MyApplication.getInstance().isNetworkConnected()) {
                            Toast.makeText(FeedbackActivity.this, not_internet_title, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // push() creates a child with a new unique key under Feedback, so each
                        // send adds a separate record rather than overwriting one; the returned
                        // task is not observed, and the dialog below is shown right after the
                        // call.
                        FeedbackActivity.this.database.child("Feedback").push().setValue(feedbackMap);
                        //dialog success
                        AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
                        // Not cancelable, so back or an outside tap cannot dismiss it; OK is the
                        // only way out, and it finishes the activity.
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(ok_title, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        FeedbackActivity.this.finish();
                                    }
                                });
                        AlertDialog alert = builder.show();
                    } else {
                        Toast.makeText(FeedbackActivity.this, error_input_feedback, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Tapping the topic row opens the popup, with the tapped view passed in as the anchor.
        topicSelector = (LinearLayout) this.findViewById(R.id.select_topic_View);
        topicSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.showMenuTopicPopup(v);
            }
        });

        emailField = (EditText) this.findViewById(R.id.tf_Email);
        feedbackField = (EditText) this.findViewById(R.id.tf_feedback);
        topicTitle = (TextView) this.findViewById(R.id.select_topic_titleView);
        deviceNameView = (TextView) this.findViewById(R.id.tf_devicename);
        deviceVersionView = (TextView) this.findViewById(R.id.tf_deviceversion);
        appNameView = (TextView) this.findViewById(R.id.tf_applicationname);
        appVersionView = (TextView) this.findViewById(R.id.tf_applicationversion);
        appBuildView = (TextView) this.findViewById(R.id.tf_applicationbuild);

        // App version and build are fixed values here, shown on screen and sent as "1.0.0" and
        // "4".
        appVersionView.setText("1.0.0");
        appBuildView.setText(String.valueOf(4));

        // If either lookup throws, the catch fills only the fields that are still empty with
        // UNKNOWN; for example, if the name lookup throws after RELEASE was set, the version keeps
        // its value and only the device name becomes UNKNOWN.
        try {
            String deviceversion = android.os.Build.VERSION.RELEASE;

            deviceVersionView.setText(deviceversion);
            deviceNameView.setText(TranslateUtils.getAndroidVersionName());
        } catch (Exception ex) {
            if (deviceVersionView.getText() != null && deviceVersionView.getText().length() == 0) {
                deviceVersionView.setText("UNKNOWN");
            }
            if (deviceNameView.getText() != null && deviceNameView.getText().length() == 0) {
                deviceNameView.setText("UNKNOWN");
            }
        }
    }

    /**
     * Builds the popup on the first call only, hides the keyboard for both text fields, then
     * places the popup just below the anchor's parent view.
     */
    public void showMenuTopicPopup(View anchor) {
        if (topicPopup == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View popupView = inflater.inflate(R.layout.popupwindow_menu_topic, null);

            topicRecycler = (RecyclerView) popupView.findViewById(R.id.Recycler_Topic);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            topicRecycler.setLayoutManager(layoutManager);
            int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
            // The four topic labels in display order; the same array fills the list rows and
            // supplies the title chosen on click, so both stay in the same order.
            final String[] topics = {this.getString(TranslateUtils.getStringResourceId(this, "title_question_topic", selectedLanguage)), this.getString(TranslateUtils.getStringResourceId(this, "title_require_topic", selectedLanguage)), this.getString(TranslateUtils.getStringResourceId(this, "title_report_topic", selectedLanguage)), this.getString(TranslateUtils.getStringResourceId(this, "title_other_topic", selectedLanguage))};
            ArrayList<String> menuArr = new ArrayList<String>();
            for (int i = 0; i < topics.length; i++) {
                menuArr.add(topics[i]);
            }
            topicAdapter = new MenuSelectedAdapter(this, menuArr, false, 0);
            topicAdapter.setListener(new ViewMoveListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Uses the adapter's selectedIndex instead of the position argument, so the
                    // title is correct only if the adapter has set that index to the tapped row by
                    // the time this runs.
                    int selectedIndex = FeedbackActivity.this.topicAdapter.selectedIndex;
                    String topic = topics[selectedIndex];
                    FeedbackActivity.this.topicTitle.setText(topic);
                }
            });

            topicRecycler.setAdapter(topicAdapter);

            topicPopup = new PopupWindow(this);
            //set custom view
            topicPopup.setContentView(popupView);
            topicPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            topicPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable, so while the popup is shown it receives key events such as back.
            topicPopup.setFocusable(true);
            //set transparent background
            ColorDrawable dm = new ColorDrawable(Color.TRANSPARENT);
            topicPopup.setBackgroundDrawable(dm);
        }
        //hide keyboard
        TranslateUtils.hideKeyboard(this.emailField, this);
        TranslateUtils.hideKeyboard(this.feedbackField, this);


        // Positions the popup against the anchor's parent rather than the anchor itself, so it
        // lines up with the whole row.
        View v = (View) anchor.getParent();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        Point point = new Point();
        point.x = location[0];
        point.y = location[1];

        //show popup below anchor

        // getWidth() would return the value given to setWidth, WRAP_CONTENT (-2), so the content
        // is measured and its width is used: the popup's right edge lines up with the parent's.
        topicPopup.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Example: a parent width of 1080 and a content width of 400 give xpos 680; a parent top
        // at screen y 300 with height 120 gives ypos 420, just below the row.
        int xpos = v.getWidth() - topicPopup.getContentView().getMeasuredWidth();
        int ypos = v.getHeight() + point.y;
        // Gravity 0 is Gravity.NO_GRAVITY, so xpos and ypos are treated as offsets from the
        // top-left.
        topicPopup.showAtLocation(v, 0, xpos, ypos);

    }

}
