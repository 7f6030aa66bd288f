/*
 * Robolectric tests for the feedback screen. open sets the English UI and the network flag, then
 * starts FeedbackActivity through SideScreensTest. send fills the email and text fields and taps
 * send. Each test records the database's write count before sending and compares against it, so
 * writes left by earlier tests do not matter. A valid send must add exactly one record under the
 * Feedback path, show a success dialog and close the screen; invalid input or no network must add
 * none and show a toast.
 */
package com.zalretro.book.giaotieptiengduc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Obtained through getInstance; the tests only compare counts taken before and after a send.
     */
    private final FirebaseDatabase database = FirebaseDatabase.getInstance();

    private FeedbackActivity open(boolean online) {
        MyApplication.getInstance().setSelectedLanguage(0);
        MyApplication.getInstance().setNetworkConnected(online);
        return SideScreensTest.start(FeedbackActivity.class);
    }

    private void send(FeedbackActivity feedback, String email, String text) {
        ((EditText) feedback.findViewById(R.id.tf_Email)).setText(email);
        ((EditText) feedback.findViewById(R.id.tf_feedback)).setText(text);
        feedback.findViewById(R.id.sendButton_feedback).performClick();
    }

    @Test
    public void sendsOneRecordWithTheChosenTopic() {
        FeedbackActivity feedback = open(true);
        feedback.findViewById(R.id.select_topic_View).performClick();
        // Idling lets the topic list lay out its rows; findViewHolderForAdapterPosition returns
        // null for rows not yet bound.
        shadowOf(Looper.getMainLooper()).idle();
        // The row at adapter position 2 is the report topic, and its title must replace the
        // selector text.
        feedback.topicRecycler.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_menu_selected).performClick();
        String topic = feedback.getString(R.string.title_report_topic_en);
        assertEquals(topic, SideScreensTest.text(feedback, R.id.select_topic_titleView));

        int before = database.getWrites().size();
        // Leading and trailing spaces in the text are expected to be trimmed before the write.
        send(feedback, "reader@example.org", " Please add more phrases. ");
        assertEquals(before + 1, database.getWrites().size());
        // The new record is the one at the old count, i.e. the first write after the snapshot.
        Map.Entry<String, Object> write = database.getWrites().get(before);
        assertTrue(write.getKey().startsWith("Feedback/"));
        Map<?, ?> record = (Map<?, ?>) write.getValue();
        assertEquals("reader@example.org", record.get("Email"));
        assertEquals("Please add more phrases.", record.get("Content"));
        assertEquals(topic, record.get("Topic"));
        assertEquals("1.0.0", record.get("AppVersion"));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(feedback.getString(R.string.title_send_feedback_successfully_en), shadowOf(dialog).getMessage().toString());
        // Confirming the success dialog should finish the screen once the looper has run the
        // click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void refusesABadEmailAndAnEmptyText() {
        FeedbackActivity feedback = open(true);
        int before = database.getWrites().size();
        // The email is checked first; a malformed one shows the email toast.
        send(feedback, "not-an-email", "Hello");
        assertEquals(feedback.getString(R.string.title_error_input_email_en), ShadowToast.getTextOfLatestToast());
        // With a valid email, whitespace-only text counts as empty and shows the feedback-text
        // toast.
        send(feedback, "reader@example.org", "   ");
        assertEquals(feedback.getString(R.string.title_error_input_feedback_en), ShadowToast.getTextOfLatestToast());
        assertEquals(before, database.getWrites().size());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void refusesWhileOffline() {
        // Offline, the send is refused with the internet toast before any database write.
        FeedbackActivity feedback = open(false);
        int before = database.getWrites().size();
        send(feedback, "reader@example.org", "Hello");
        assertEquals(feedback.getString(R.string.title_check_internet_connection_en), ShadowToast.getTextOfLatestToast());
        assertEquals(before, database.getWrites().size());
    }
}
