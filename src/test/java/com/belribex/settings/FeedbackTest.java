package com.belribex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;

import com.belribex.R;
import com.belribex.cti.ui.feedback.FeedBackActivity;
import com.belribex.cti.ui.feedback.RateDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the rating dialog hands the stars to the feedback screen, whose send waits for text. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @After
    public void stopKoin() {
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void couldImproveOpensFeedbackWithTheStarsAndSendNeedsText() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RateDialog dialog = RateDialog.instance(true);
        dialog.show(host.getSupportFragmentManager(), RateDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.requireView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnRemind).getVisibility());
        ((RatingBar) root.findViewById(R.id.ratingBar)).setRating(3);
        root.findViewById(R.id.btnImprove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra(FeedBackActivity.RATING_VALUE, 0));

        Activity feedback = Robolectric.buildActivity(FeedBackActivity.class, next).setup().get();
        View send = feedback.findViewById(R.id.btnSend);
        EditText text = feedback.findViewById(R.id.edFeedback);
        text.setText("   ");
        assertFalse(send.isEnabled());
        text.setText("Calls drop after an hour");
        assertTrue(send.isEnabled());
    }
}
