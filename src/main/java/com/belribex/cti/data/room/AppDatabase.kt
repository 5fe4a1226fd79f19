/*
 * Declares the Room database over the geo, image-signature and voicemail tables, with one abstract
 * DAO accessor per table that Room implements.
 */
package com.belribex.cti.data.room

import androidx.room.Database
import androidx.room.RoomDatabase
import com.belribex.cti.data.history.VoicemailDAO
import com.belribex.cti.data.history.Voicemail
import com.belribex.cti.data.history.VoicemailRecordDAO
import com.belribex.cti.data.history.VoicemailRecord

/**
 * Version 4 is reached from older installs through the migrations in Migrations.kt, applied 1→2,
 * 2→3, 3→4.
 */
@Database(
    entities = [
        GeoLocation::class,
        GeoData::class,
        GlideResource::class,
        Voicemail::class,
        VoicemailRecord::class
               ],
    version = 4
)
abstract class AppDatabase: RoomDatabase() {
    abstract fun geoLocationDAO(): GeoLocationDAO
    abstract fun geoDataDAO(): GeoDataDAO
    abstract fun glideDAO(): GlideDAO
    abstract fun voicemailDAO(): VoicemailDAO
    abstract fun voicemailRecordDAO(): VoicemailRecordDAO
}
