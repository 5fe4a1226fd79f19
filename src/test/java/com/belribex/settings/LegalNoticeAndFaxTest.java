package com.belribex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belribex.R;
import com.belribex.cti.ui.legalnotice.LegalNoticeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.DialerFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Job 19: the legal notice shows the licence asset; a fax picked from the dialer is sent to the PBX. */
@RunWith(RobolectricTestRunner.class)
public class LegalNoticeAndFaxTest {

    @Test
    public void legalNoticeShowsTheLicenceAssetByParagraph() throws Exception {
        String text;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Belribex_LICENSE.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LegalNoticeFragment fragment = new LegalNoticeFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView paragraphs = null;
        for (int i = 0; i < 50 && (paragraphs == null || paragraphs.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            paragraphs = fragment.getView().findViewById(R.id.rvParagraphs);
        }
        assertNotNull(paragraphs.getAdapter());
        assertEquals(text.split("\n\n").length, paragraphs.getAdapter().getItemCount());
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void faxPickedInTheDialerIsSentToThePbx() throws Exception {
        try (LoggedInApp app = new LoggedInApp("101", "alice101")) {
            DialerFragment dialer = DialerFragment.instance();
            ((TextView) dialer.getView().findViewById(R.id.Adress)).setText("+15550142");
            dialer.onFaxSelected();
            Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            dialer.onActivityResult(471, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.example.documents/offer.pdf")));
            app.host.settle(Duration.ofSeconds(3));
            assertEquals(app.main.getString(R.string.done), ShadowToast.getTextOfLatestToast());
            String state = app.server.stateJson();
            assertTrue(state, state.contains("+15550142") && state.contains("outgoingfax"));
        }
    }
}
