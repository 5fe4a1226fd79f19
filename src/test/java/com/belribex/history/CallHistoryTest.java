/*
 * Drives the history screen end to end against the PBX test server that PbxLogin starts for user
 * 101, and calls PbxHelper.parseCallHistoryData directly. AppHost starts activities and settle
 * lets time pass. The helpers poll for row counts or file lengths in short settle steps, open a
 * row's details to tap its download item, and pick a button from the long-press dialog. record
 * reads the server's own state to see what an action changed there. Row positions follow the
 * seeded call log and shift after each archive or delete.
 */
package com.belribex.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belribex.AppHost;
import com.belribex.LegacyVersionException;
import com.belribex.PbxHelper;
import com.belribex.ServerErrorException;
import com.belribex.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.CallTypeDialog;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.SyntheticCallLog;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The history screen lists the PBX call log, filters missed calls, opens a call's details and downloads its fax, archives, deletes, calls back. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    /**
     * Created before and stopped after each test, so every test gets a server freshly started from
     * the seed file.
     */
    private PbxLogin login;
    private AppHost host;

    @Before
    public void logIn() throws Exception {
        host = new AppHost();
        login = new PbxLogin();
    }

    @After
    public void logOut() {
        login.stop(host);
    }

    private ListView list(Activity a) {
        return a.findViewById(R.id.list_history);
    }

    private void waitRows(Activity a, int rows) {
        // Polls up to 100 times at 300 ms, about 30 s, and then asserts, so a slow load fails
        // showing the count seen.
        for (int i = 0; i < 100 && list(a).getAdapter().getCount() != rows; i++) host.settle(Duration.ofMillis(300));
        assertEquals(rows, list(a).getAdapter().getCount());
    }

    private JsonObject record(String id) {
        // Returns null once the id is gone from the server, which is how deletion is checked.
        for (JsonElement h : JsonParser.parseString(login.server.stateJson()).getAsJsonObject().getAsJsonArray("history")) {
            if (h.getAsJsonObject().get("id").getAsString().equals(id)) return h.getAsJsonObject();
        }
        return null;
    }

    /** Opens the row's details and taps their last item, the download. */
    private void downloadFromDetails(Activity a, int row) {
        // Clicks the info view of a row built from the adapter; the details then open under the
        // HISTORY_DETAIL tag.
        list(a).getAdapter().getView(row, null, list(a)).findViewById(R.id.info).performClick();
        host.settle(Duration.ofSeconds(1));
        Fragment details = ((LinphoneActivity) a).getSupportFragmentManager().findFragmentByTag("HISTORY_DETAIL");
        RecyclerView rows = details.getView().findViewById(R.id.rvContactDetails);
        // The download item is last and may lie outside the laid-out rows, so the list scrolls to
        // it and settles before the view is looked up.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        host.settle(Duration.ofMillis(500));
        rows.findViewById(R.id.layoutDownload).performClick();
    }

    /** The downloaded file, once it has the given length. */
    private File waitFile(Activity a, String name, long length) {
        // The path comes from PbxHelper.getFullSavePath. Until the file exists, length() is 0.
        File f = new File(PbxHelper.getFullSavePath(a, name, false));
        // Up to 50 rounds of 200 ms. The file is returned even if it never reaches the length,
        // leaving the check to the caller.
        for (int i = 0; i < 50 && f.length() < length; i++) host.settle(Duration.ofMillis(200));
        return f;
    }

    private void longPressAndClick(Activity a, int row, int button) {
        ListView l = list(a);
        // Calls the long-click listener directly with a null view and the row as both position and
        // id. The latest dialog is then the call-type menu it opened.
        l.getOnItemLongClickListener().onItemLongClick(l, null, row, row);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(button).performClick();
    }

    @Test
    public void listMissedDetailsDownloadArchiveDeleteCallBack() {
        Activity a = host.start(LinphoneLauncherActivity.class);
        assertTrue(String.valueOf(a), a instanceof LinphoneActivity);
        a.findViewById(R.id.history).performClick();
        host.settle(Duration.ofSeconds(1));
        waitRows(a, 7);                                 // 101's calls less the archived one, newest first:
        // 1006 Lakeside (fax), 1004 Northwind (busy: missed), 1003 Harbor (outgoing), 1002 Carol (missed), 1001 Bob,
        // 1007 Quayside (an outside number) and 1008 to Carol (recorded)
        assertEquals("Lakeside Clinic", ((TextView) list(a).getAdapter().getView(0, null, list(a)).findViewById(R.id.name)).getText().toString());

        // The missed filter leaves two rows. The all-calls button restores the list before later
        // steps rely on row positions.
        a.findViewById(R.id.button_missed_calls).performClick();
        assertEquals(2, list(a).getAdapter().getCount());
        a.findViewById(R.id.button_all_calls).performClick();

        // the fax's details: its call log, and its document downloaded from the PBX with the session
        downloadFromDetails(a, 0);
        // A length of 1 only waits for the file to have any content.
        File fax = waitFile(a, "lakeside-order.pdf", 1);
        assertTrue(fax.length() > 0);
        assertNotEquals(fax.getPath(), ShadowToast.getTextOfLatestToast());   // shown when it can't be handed to a viewer

        // Archiving row 0, the fax, drops it from the list and sets archived on the server record.
        longPressAndClick(a, 0, CallTypeDialog.BUT_ARCHIVE);
        waitRows(a, 6);
        assertTrue(record("1006").get("archived").getAsBoolean());
        // Row 0 is now 1004. Removing it asks again in a second dialog, confirmed through its
        // action button.
        longPressAndClick(a, 0, CallTypeDialog.BUT_REMOVE);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_button).performClick();
        waitRows(a, 5);
        assertNull(record("1004"));


        list(a).performItemClick(null, 0, 0);          // 1003 Harbor Supplies, outgoing: call back the callee
        host.settle(Duration.ofSeconds(1));
        // Exactly one call, whose remote address holds the callee's number, shows the tap dialled
        // out. It is terminated so it does not outlive the test.
        assertEquals(1, LinphoneManager.getCallsNbLp());
        assertTrue(LinphoneManager.getCallsLp()[0].getRemoteAddress().asStringUriOnly().contains("15550177000"));
        LinphoneManager.getCallsLp()[0].terminate();
    }

    /** A call's recording downloads from its details, in one part or each of two; one the PBX no longer has fails. */
    @Test
    public void recordingDownloads() throws Exception {
        Activity a = host.start(LinphoneLauncherActivity.class);
        a.findViewById(R.id.history).performClick();
        host.settle(Duration.ofSeconds(1));
        waitRows(a, 7);
        byte[] served;
        // The expected bytes come straight from the server through PbxHelper.openPbxConnection, so
        // the download can be compared byte for byte.
        try (InputStream in = PbxHelper.openPbxConnection("https://localhost:" + login.server.port()
                + "/spoolview/recordings/2025.03.06/rec-15.40.00-101-+15554440107-1741275600.7-0.wav").getInputStream()) {
            served = in.readAllBytes();
        }
        downloadFromDetails(a, 5);                      // 1007, one part, its name with the caller's "+"
        // Waiting for the full served length makes sure the whole file has arrived before
        // comparing.
        File one = waitFile(a, "rec-15.40.00-101-+15554440107-1741275600.7-0.wav", served.length);
        assertArrayEquals(served, Files.readAllBytes(one.toPath()));
        host.settle(Duration.ofMillis(500));
        assertNotEquals(one.getPath(), ShadowToast.getTextOfLatestToast());

        downloadFromDetails(a, 6);                      // 1008, two parts: a dialog lists them
        ViewGroup parts = ShadowDialog.getLatestDialog().findViewById(R.id.itemContainer);
        assertEquals(2, parts.getChildCount());
        // Each part downloads under its own name, ending -0 and -1.
        parts.getChildAt(0).performClick();
        parts.getChildAt(1).performClick();
        // More than 44 bytes, the size of a canonical WAV header, shows each part holds audio
        // data.
        assertTrue(waitFile(a, "rec-10.20.00-101-103-1741170000.8-0.wav", 45).length() > 44);
        assertTrue(waitFile(a, "rec-10.20.00-101-103-1741170000.8-1.wav", 45).length() > 44);

        // Deletes 1007 on the server directly while the app still lists it.
        assertEquals(200, PbxHelper.historyItemDelete("1007"));   // gone from the PBX (another device deleted it)
        downloadFromDetails(a, 5);
        // The failure toast arrives asynchronously, so it is polled for before the final check.
        for (int i = 0; i < 50 && !a.getString(R.string.failed_no_file).equals(ShadowToast.getTextOfLatestToast()); i++) {
            host.settle(Duration.ofMillis(200));
        }
        assertEquals(a.getString(R.string.failed_no_file), ShadowToast.getTextOfLatestToast());
    }

    private static String rec(String id, String from, String to, String disposition, int billsec, String faxdata) {
        // Builds one PBX history record as JSON with names F and T and a start time in +0000. Only
        // the id, numbers, disposition, billsec and faxdata vary.
        return "{\"id\":\"" + id + "\",\"from_number\":\"" + from + "\",\"to_number\":\"" + to + "\",\"from_name\":\"F\",\"to_name\":\"T\","
                + "\"start\":\"2025-03-10 09:15:02\",\"timezone\":\"+0000\",\"billsec\":\"" + billsec + "\",\"disposition\":\"" + disposition
                + "\",\"organization\":\"\",\"type\":\"call\",\"faxdata\":\"" + faxdata + "\",\"userfield\":\"\",\"dcontext\":\"\"}";
    }

    /** The call-log rules: which calls count as missed, direction and shown name, fax file, a bad record, bad answers. */
    @Test
    public void callLogRules() throws Exception {
        // Record 4 carries only an id, and the parser skips it, leaving three logs.
        List<SyntheticCallLog> logs = PbxHelper.parseCallHistoryData("{\"result\":{\"records\":["
                + rec("1", "102", "101", "FAILED", 0, "") + "," + rec("2", "102", "101", "BUSY", 5, "") + ","
                + rec("3", "101", "102", "NO ANSWER", 0, "pages:1|subject:order.pdf") + ",{\"id\":\"4\"}]}}");
        assertEquals(3, logs.size());
        // Incoming FAILED counts as missed, while incoming BUSY with 5 billed seconds does not and
        // shows the caller's name, F.
        assertEquals(Call.Status.Missed, logs.get(0).getStatus());
        assertNotEquals(Call.Status.Missed, logs.get(1).getStatus());
        assertEquals("F", logs.get(1).getName());
        // 101 calling 102 is outgoing, so it shows the callee's name, T, and is not missed despite
        // NO ANSWER. Its fax file is the subject part of faxdata.
        assertEquals(Call.Dir.Outgoing, logs.get(2).getDir());
        assertNotEquals(Call.Status.Missed, logs.get(2).getStatus());
        assertEquals("T", logs.get(2).getName());
        assertEquals("order.pdf", logs.get(2).getFaxFile());
        // The start string, in +0000, becomes epoch milliseconds.
        assertEquals(1741598102000L, logs.get(0).getStartDate());
        // An empty body throws LegacyVersionException, and a non-JSON page throws
        // ServerErrorException.
        assertThrows(LegacyVersionException.class, () -> PbxHelper.parseCallHistoryData(""));
        assertThrows(ServerErrorException.class, () -> PbxHelper.parseCallHistoryData("<html>"));
    }
}
