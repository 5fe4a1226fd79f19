/*
 * Drives the history screen's own voicemails and call-group voicemails end to end under
 * Robolectric, against the PBX server held by PbxLogin, and reads that server's JSON state to see
 * what reached it. logIn runs before each test and logOut after it. host starts activities and
 * advances time. openHistory brings up the launcher and one history section. waitFor polls a
 * condition while letting the host settle, so the UI and network work started by a click can
 * finish. folderOf reads a message's folder out of the server state, and the tests use it to see
 * marks and deletions.
 */
package com.belribex.history

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belribex.AppHost
import com.belribex.PbxHelper
import com.belribex.R
import com.belribex.cti.data.history.Voicemail
import com.belribex.cti.data.history.VoicemailRepository
import com.belribex.cti.data.room.AppDatabase
import com.belribex.cti.ui.history.VoicemailsViewModel
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.java.KoinJavaComponent
import org.linphone.LinphoneLauncherActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

/** The history screen's voicemails (VoiceMailFragment) and call-group voicemails (CallGroupsFragment, its view model, Room). */
@RunWith(RobolectricTestRunner::class)
class VoicemailTest {
    private lateinit var host: AppHost
    private lateinit var login: PbxLogin

    @Before
    fun logIn() {
        host = AppHost()
        login = PbxLogin()
        // the media framework's part: any file plays for a second
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /**
     * Runs after every test, pass or fail, so each test ends its own login.
     */
    @After
    fun logOut() = login.stop(host)

    /** The message's folder on the PBX, null once deleted. */
    private fun folderOf(id: String): String? = JsonParser.parseString(login.server.stateJson()).asJsonObject
        .getAsJsonArray("voicemails").map { it.asJsonObject }.firstOrNull { it["msg_id"].asString == id }?.get("folder")?.asString

    /**
     * Polls up to 100 times with 300 ms of settle each, about 30 s in all, then asserts once more
     * so a timeout fails with the given message. The check runs before each settle, so a condition
     * that is already true costs no waiting.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        var i = 0
        while (!check() && i++ < 100) host.settle(Duration.ofMillis(300))
        assertTrue(what, check())
    }

    /**
     * Starts the launcher, opens history and waits a second for it, then clicks the section button
     * (R.id.button_voice_mail or R.id.button_call_groups). It returns the activity so the caller
     * can find the section's views; the section may still be loading, which is why callers then
     * waitFor its list.
     */
    private fun openHistory(section: Int): Activity {
        val a = host.start(LinphoneLauncherActivity::class.java)
        a.findViewById<View>(R.id.history).performClick()
        host.settle(Duration.ofSeconds(1))
        a.findViewById<View>(section).performClick()
        return a
    }

    @Test
    fun ownVoicemailsListPlayMarkReadDelete() {
        val a = openHistory(R.id.button_voice_mail)
        val pane = a.findViewById<View>(R.id.voice_mail_container)
        val list = pane.findViewById<ListView>(R.id.listView)
        // The adapter is null until the list has loaded, so the check uses ?. and keeps polling
        // rather than throwing.
        waitFor("101's two voicemails") { list.adapter?.count == 2 }
        // newest first: Bob's unread message in INBOX; play downloads it from spoolview and marks it read
        list.adapter.getView(0, null, list).findViewById<View>(R.id.playBut).performClick()
        waitFor("marked read") { folderOf(BOB) == "Old" }
        // A WAV header alone is 44 bytes, so a larger cached file shows audio data was written and
        // not just a header; the cache name follows the pattern extension_folder_id.wav.
        assertTrue(File(PbxHelper.getVoiceMailCachePath("101_INBOX_$BOB.wav")).length() > 44)

        // getView with a null convertView builds a fresh row; the test relies on its checkbox
        // reaching the adapter's selection, which the remove button then acts on.
        list.adapter.getView(0, null, list).findViewById<CheckBox>(R.id.gCheck).isChecked = true
        pane.findViewById<View>(R.id.remove).performClick()
        // Both sides must agree: the server no longer has the message and the list has gone from
        // two rows to one.
        waitFor("deleted") { folderOf(BOB) == null && list.adapter.count == 1 }
    }

    @Test
    fun callGroupVoicemailsListDownloadMarkReadDelete() {
        val a = openHistory(R.id.button_call_groups)
        val list = a.findViewById<View>(R.id.call_groups_container).findViewById<RecyclerView>(R.id.recycler_view_event_list)
        waitFor("the Sales group's voicemail") { list.adapter?.itemCount == 1 }
        // The database comes from Koin and the view model from the activity's store, the same
        // instances the screen uses, so the test can act and inspect below the UI.
        val db = KoinJavaComponent.get<AppDatabase>(AppDatabase::class.java)
        val vm = (a as ComponentActivity).getViewModel<VoicemailsViewModel>()

        vm.downloadVoicemail("800", SALES)            // then plays it and marks it read
        // The download counts as done once Room holds a record for the message id; runBlocking is
        // needed because the DAO call suspends.
        waitFor("downloaded") { runBlocking { db.voicemailRecordDAO().getByIds(listOf(SALES)) }.isNotEmpty() }
        waitFor("marked read") { folderOf(SALES) == "Old" }

        vm.selectAllVoicemails()
        // Lets the selection settle before deleteSelectedItems acts on whatever is selected at
        // that moment.
        host.settle(Duration.ofMillis(500))
        vm.deleteSelectedItems()
        waitFor("deleted") { folderOf(SALES) == null && list.adapter?.itemCount == 0 }
        // Deleting also removes the downloaded record from Room, not only the server copy.
        assertTrue(runBlocking { db.voicemailRecordDAO().getByIds(listOf(SALES)) }.isEmpty())
    }

    @Test
    fun callGroupVoicemailDownloadWithThePbxUnreachableDoesNotCrash() {
        val a = openHistory(R.id.button_call_groups)
        val list = a.findViewById<View>(R.id.call_groups_container).findViewById<RecyclerView>(R.id.recycler_view_event_list)
        waitFor("the Sales group's voicemail") { list.adapter?.itemCount == 1 }
        val vm = (a as ComponentActivity).getViewModel<VoicemailsViewModel>()
        var crash: Throwable? = null                  // the system's part: an uncaught exception on the main thread ends the app
        // Catches an exception escaping on the test thread, where Robolectric runs main-thread
        // work, so the test can assert on it; finally removes the handler so other tests keep the
        // default behaviour.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            login.server.stop()                       // the network drops: the download's connection is refused
            vm.downloadVoicemail("800", SALES)
            // Three seconds let the refused connection surface and any error handling run.
            host.settle(Duration.ofSeconds(3))
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        // An uncaught exception goes to the handler instead of stopping the test, so its absence
        // has to be checked explicitly.
        assertNull("the app crashed", crash)
    }

    @Test
    fun groupFetchSkipsAForbiddenMailboxAndMapsEachMessage() {
        // Bypasses the UI: the repository is given a map of mailbox to display name and fetches
        // each one into its store.
        val repository = KoinJavaComponent.get<VoicemailRepository>(VoicemailRepository::class.java)
        val stored = runBlocking(Dispatchers.IO) {
            repository.fetchVoicemails(mapOf("102" to "Bob", "800" to "Sales"))   // 101 may not read 102's box: 403
            repository.getAllVoicemails()
        }
        // The row id is taken from the stored row itself, so only the fields the fetch maps are
        // compared. A single element shows mailbox 102 was skipped while 800 was still fetched.
        assertEquals(listOf(Voicemail(stored[0].id, SALES, "800", false, "\"Harbor Supplies\" <+15550177000>", "Harbor Supplies",
            "+15550177000", "Sales", 1741610000000L, true, 2, "800/INBOX/$SALES.wav")), stored)
    }

    @Test
    fun groupFetchWithThePbxUnreachableKeepsTheStoredVoicemails() {
        val repository = KoinJavaComponent.get<VoicemailRepository>(VoicemailRepository::class.java)
        val stored = runBlocking(Dispatchers.IO) {
            // The first fetch fills the store; the second fails with the server stopped and must
            // leave that row in place.
            repository.fetchVoicemails(mapOf("800" to "Sales"))
            login.server.stop()                       // the network drops
            repository.fetchVoicemails(mapOf("800" to "Sales"))
            repository.getAllVoicemails()
        }
        assertEquals(listOf(SALES), stored.map { it.messageId })
    }

    /**
     * Message ids seeded on the server: BOB sits in 101's INBOX, SALES in mailbox 800's INBOX.
     */
    private companion object {
        const val BOB = "1741600000-00000001"
        const val SALES = "1741610000-00000003"
    }
}
