/*
 * Walks a logged-in user from Advanced settings through the rating dialog to the feedback screen,
 * then checks what the PBX server recorded. The test opens the page through SettingsTest.open,
 * rates 2 and follows the improve button to the activity in front. A blank text keeps the send
 * button disabled, and a real text is sent. It waits for a shown dialog carrying the
 * feedback_sent_success text, then reads the first entry of the server's feedback list to check
 * the rating, type, message and sender's extension.
 */
package com.belribex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belribex.R;
import com.belribex.cti.ui.feedback.RateDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Settings, Advanced, Give feedback: a low rating opens the feedback screen, whose text is posted to the feedback service. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void lowRatingFeedbackIsPostedAndThanked() throws Exception {
        // try-with-resources runs LoggedInApp.close, which stops the server and Koin even when an
        // assertion fails.
        try (LoggedInApp app = new LoggedInApp("101", "alice101")) {
            SettingsTest.open(app, FragmentsAvailable.ADVANCED_SETTINGS).getView().findViewById(R.id.give_feedback).performClick();
            app.host.settle(Duration.ofSeconds(1));
            // The dialog is found by its tag in the main activity's fragment manager; requireView
            // fails at once if it has no view.
            View rate = ((FragmentActivity) app.main).getSupportFragmentManager().findFragmentByTag(RateDialog.TAG).requireView();
            ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(2);
            rate.findViewById(R.id.btnImprove).performClick();
            app.host.settle(Duration.ofSeconds(2));

            Activity feedback = app.host.front();
            View send = feedback.findViewById(R.id.btnSend);
            EditText text = feedback.findViewById(R.id.edFeedback);
            // Text of only whitespace must not enable sending.
            text.setText("   ");
            assertFalse(send.isEnabled());
            text.setText("Calls drop after an hour");
            send.performClick();
            String thanks = feedback.getString(R.string.feedback_sent_success);
            // Matching on the message text ignores any other dialog that happens to be shown; the
            // expected text comes from the string resource.
            BooleanSupplier thanked = () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                    && d.findViewById(R.id.txtDialogMessage) != null && thanks.equals(((TextView) d.findViewById(R.id.txtDialogMessage)).getText().toString()));
            // Polled, because the post and the thank-you dialog come after asynchronous work.
            org.linphone.setup.LoginTest.waitFor(app.host, thanked);
            JsonObject posted = JsonParser.parseString(app.server.stateJson()).getAsJsonObject().getAsJsonArray("feedback").get(0).getAsJsonObject();
            assertEquals("2", posted.get("rating").getAsString());
            assertEquals("general", posted.get("type").getAsString());
            assertEquals("Calls drop after an hour", posted.get("message").getAsString());
            assertEquals("101", posted.getAsJsonObject("context").getAsJsonObject("user").get("extension").getAsString());
            assertTrue(thanked.getAsBoolean());
        }
    }
}
