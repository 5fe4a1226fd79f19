/*
 * Covers the legal notice and sending a fax from the dialer. The legal notice test reads the
 * licence asset itself, adds LegalNoticeFragment to a bare activity, waits for its list to get an
 * adapter and expects one item per paragraph. The fax test uses a LoggedInApp and switches the
 * dialer's call type to fax. It checks that calling without a number starts nothing and that
 * calling with one opens the document picker. It answers the picker with a PDF shared through the
 * app's FileProvider, then compares the server's stored fax file for that number with the PDF in
 * Base64.
 */
package com.belribex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.belribex.R;
import com.belribex.cti.ui.legalnotice.LegalNoticeFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.DialerFragment;
import org.linphone.setup.LoginTest;
import org.linphone.ui.DrawNumpad;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

/** The legal notice shows the licence asset; a fax chosen in the dialer sends the picked document to the PBX. */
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
        // Up to 50 rounds of 100 ms main-looper time plus a short real sleep, so work on other
        // threads can post its result; the loop ends as soon as the list has an adapter.
        for (int i = 0; i < 50 && (paragraphs == null || paragraphs.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            paragraphs = fragment.getView().findViewById(R.id.rvParagraphs);
        }
        assertNotNull(paragraphs.getAdapter());
        // Paragraphs are split on blank lines: "a\n\nb\n\nc" gives three items, and split drops
        // trailing empty strings, so a trailing blank line adds none.
        assertEquals(text.split("\n\n").length, paragraphs.getAdapter().getItemCount());
        // Stopped here because this test has no LoggedInApp whose close would do it.
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void faxChosenInTheDialerSendsThePickedPdfToTheNumber() throws Exception {
        try (LoggedInApp app = new LoggedInApp("101", "alice101")) {
            Application a = RuntimeEnvironment.getApplication();
            DialerFragment dialer = DialerFragment.instance();
            DrawNumpad pad = dialer.getView().findViewById(R.id.drawNumpad);
            // callTypeText opens the call-type chooser, whose fax entry is clicked next.
            pad.getViewById("callTypeText").onClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.fax).performClick();
            app.host.settle(Duration.ofSeconds(1));
            assertEquals(a.getString(R.string.fax), pad.getViewById("callTypeText").getText());
            pad.getViewById("Call").onClick();   // no number yet: no document to pick
            assertNull(shadowOf(a).getNextStartedActivity());
            ((TextView) dialer.getView().findViewById(R.id.Adress)).setText("+15550142");
            pad.getViewById("Call").onClick();
            // The started intent is the picker request; the same intent is handed back below so
            // the result reaches the request that started it.
            Intent pick = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            File pdf = new File(a.getCacheDir(), "offer.pdf");
            // A minimal PDF written into the cache dir, where the FileProvider authority must be
            // able to share it.
            byte[] bytes = "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
            Files.write(pdf.toPath(), bytes);
            // Delivers RESULT_OK with the content URI, as if the user had picked the file.
            shadowOf(dialer.getActivity()).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(FileProvider.getUriForFile(a, "com.belribex.file_provider", pdf)));
            // The done toast marks the end of the upload.
            LoginTest.waitFor(app.host, () -> a.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(a.getString(R.string.done), ShadowToast.getTextOfLatestToast());
            JsonObject state = JsonParser.parseString(app.server.stateJson()).getAsJsonObject();
            String file = null;
            for (JsonElement h : state.getAsJsonArray("history")) {
                if ("+15550142".equals(h.getAsJsonObject().get("to_number").getAsString())) {
                    // faxdata carries the stored file's name after "subject:", and that name keys
                    // faxFiles; if several history entries go to the number, the last one wins.
                    file = h.getAsJsonObject().get("faxdata").getAsString().split("subject:")[1];
                }
            }
            // faxFiles holds each file as a Base64 string, so the bytes are compared in that form.
            assertEquals(Base64.getEncoder().encodeToString(bytes), state.getAsJsonObject("faxFiles").get(file).getAsString());
        }
    }
}
