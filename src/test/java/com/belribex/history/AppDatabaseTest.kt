/*
 * Checks that the AppDatabase from Koin opens either empty or over a version-1 file, and that each
 * DAO's queries then run. The DAOs cover Glide signatures, geodata, geolocation, voicemails and
 * voicemail records. offMain runs work on a single-thread executor and blocks for the result.
 * runEachDao uses it, with runBlocking for the suspend and Flow calls and with RxJava's blocking
 * calls for the geo DAOs. After each test the database is closed and Koin stopped.
 */
package com.belribex.history

import android.database.sqlite.SQLiteDatabase
import com.belribex.cti.data.history.Voicemail
import com.belribex.cti.data.history.VoicemailRecord
import com.belribex.cti.data.room.AppDatabase
import com.belribex.cti.data.room.GeoData
import com.belribex.cti.data.room.GeoLocation
import com.belribex.cti.data.room.GlideResource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

/** The app's one AppDatabase (from Koin) opens fresh or from a version-1 file, validates, and each DAO's queries run. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    /**
     * Looked up in Koin on every call, so the DAOs and the close in stop all act on the app's
     * instance.
     */
    private fun appDatabase(): AppDatabase = KoinJavaComponent.get(AppDatabase::class.java)

    @After
    fun stop() {
        // Closed while Koin still holds it, since the lookup needs a running Koin.
        appDatabase().close()
        GlobalContext.stopKoin()
    }

    /** Room refuses the main thread: the app reaches the DAOs from its worker threads. */
    private fun <T> offMain(work: () -> T): T = Executors.newSingleThreadExecutor().submit(work).get()

    private fun runEachDao(db: AppDatabase) = offMain { runBlocking {
        val glide = db.glideDAO()
        // Inserting model 101 a second time leaves findByModel returning the later signature, 2.
        glide.insertOrUpdate(GlideResource(0, "101", "1"))
        glide.insertOrUpdate(GlideResource(0, "101", "2"))
        val found = glide.findByModel("101")!!
        assertEquals("2", found.signature)
        glide.update(found.copy(signature = "3"))
        assertEquals("3", glide.findByModel("101")!!.signature)
        glide.delete(glide.findByModel("101")!!)
        assertNull(glide.findByModel("101"))

        // The geo DAOs return RxJava types, waited on here with blockingAwait and blockingGet.
        db.geoDataDAO().insert(GeoData(0, 1.0, 2.0, "acc", "addr", "r", "l", "c", "a1", "a2", "pc", 5)).blockingAwait()
        assertEquals(1, db.geoDataDAO().getAll().blockingGet().size)
        db.geoDataDAO().clear().blockingAwait()
        assertEquals(0, db.geoDataDAO().getAll().blockingGet().size)
        db.geoLocationDAO().insert(GeoLocation(0, 1.0, 2.0, "acc", "addr", "r", "l", "c", "a1", "a2", "pc", 5)).blockingAwait()
        assertEquals("addr", db.geoLocationDAO().get().blockingGet().address)
        db.geoLocationDAO().clear().blockingAwait()
        // After clear, get yields null rather than failing.
        assertNull(db.geoLocationDAO().get().blockingGet())

        val vm = db.voicemailDAO()
        // The second voicemail leaves its last two fields null, covering the nullable columns.
        vm.insertAllEvents(listOf(
            Voicemail(0, "m1", "600", true, "\"A\" <1>", "A", "1", "g", 100, true, 5, "p1"),
            Voicemail(0, "m2", "600", false, "\"B\" <2>", "B", "2", "g", 50, true, null, null),
        ))
        // The query returns m2 before m1, the reverse of insertion.
        assertEquals(listOf("m2", "m1"), vm.getAllVoicemails().map { it.messageId })
        assertEquals(2, vm.getAllVoicemailsFlow().first().size)
        assertEquals("p1", vm.getByMessageId("m1")!!.remotePath)
        vm.deleteByMessageIds(listOf("m1"))
        assertNull(vm.getByMessageId("m1"))
        vm.deleteAll()
        assertEquals(0, vm.getAllVoicemails().size)

        val rec = db.voicemailRecordDAO()
        // Records are keyed by message id, and both getByIds and delete take lists of those ids.
        rec.insertAll(VoicemailRecord("m1", "/a"), VoicemailRecord("m2", "/b"))
        assertEquals(2, rec.getAll().first().size)
        assertEquals(listOf("/a"), rec.getByIds(listOf("m1")).map { it.path })
        rec.delete(listOf("m1", "m2"))
        assertEquals(0, rec.getAll().first().size)
    } }

    @Test
    fun freshDatabaseRunsEachDao() {
        runEachDao(appDatabase())
    }

    @Test
    fun version1FileMigratesToVersion4() {
        // The file must not exist yet, so that the database opened below is the hand-written
        // version-1 one.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("app-db.db")
        assertFalse(file.exists())
        file.parentFile!!.mkdirs()
        // Writes a version-1 file by hand: only the GlideResource table, one row, and user_version
        // 1.
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE IF NOT EXISTS `GlideResource` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `model` TEXT NOT NULL, `signature` TEXT NOT NULL)")
            execSQL("INSERT INTO GlideResource (model, signature) VALUES ('7', '9')")
            version = 1
            close()
        }
        // Opening through Koin upgrades the file. The row written at version 1 must still read
        // back, and every DAO must then work on the upgraded schema.
        assertEquals("9", offMain { appDatabase().glideDAO().findByModel("7")!!.signature })
        runEachDao(appDatabase())
    }
}
