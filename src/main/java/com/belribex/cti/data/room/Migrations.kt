/*
 * Schema upgrades from version 1 to 4, which Room runs in sequence on a SupportSQLiteDatabase when
 * it opens an older file. Step 2 creates the appearances and location tables, and step 3 empties
 * both and adds the address-part columns. Step 4 creates the voicemail tables and their indexes
 * inside an explicit transaction.
 */
package com.belribex.cti.data.room

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // IF NOT EXISTS lets this step pass over a table that is already present instead of
        // failing.
        database.execSQL("CREATE TABLE IF NOT EXISTS "
                + "`appearances` (`id` INTEGER NOT NULL DEFAULT 0, `lat` REAL NOT NULL DEFAULT '', `lon` REAL NOT NULL DEFAULT '', `accountId` TEXT NOT NULL DEFAULT '', `address` TEXT NOT NULL DEFAULT '', `timestamp` INTEGER NOT NULL DEFAULT '',PRIMARY KEY(`id`))")
        database.execSQL("CREATE TABLE IF NOT EXISTS  `location` (`id` INTEGER NOT NULL DEFAULT 0, `lat` REAL NOT NULL DEFAULT '', `lon` REAL NOT NULL DEFAULT '', `accountId` TEXT NOT NULL DEFAULT '', `address` TEXT NOT NULL DEFAULT '', `timestamp` INTEGER NOT NULL DEFAULT '',PRIMARY KEY(`id`))")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Existing rows are deleted before the columns are added, so no stored position survives
        // the upgrade from version 2.
        database.execSQL("DELETE FROM `appearances`")
        database.execSQL("ALTER TABLE `appearances` ADD COLUMN `route` TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE `appearances` ADD COLUMN `country` TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE `appearances` ADD COLUMN `locality` TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE `appearances` ADD COLUMN `areaLevel1` TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE `appearances` ADD COLUMN `areaLevel2` TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE `appearances` ADD COLUMN `postalCode` TEXT NOT NULL DEFAULT ''")
        // The location table gets the same reset and the same six columns as appearances, keeping
        // the two tables' schemas identical.
        database.execSQL("DELETE FROM `location`")
        database.execSQL("ALTER TABLE `location` ADD COLUMN `route` TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE `location` ADD COLUMN `country` TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE `location` ADD COLUMN `locality` TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE `location` ADD COLUMN `areaLevel1` TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE `location` ADD COLUMN `areaLevel2` TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE `location` ADD COLUMN `postalCode` TEXT NOT NULL DEFAULT ''")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // If any statement throws, runCatching catches it and setTransactionSuccessful is skipped,
        // so endTransaction rolls back everything in this step. The exception is not rethrown.
        database.beginTransaction()

        runCatching {
            // duration and remotePath are the only nullable columns, and every other column is NOT
            // NULL with no default.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `voicemails` (`id` INTEGER NOT NULL," +
                        "`messageId` TEXT NOT NULL," +
                        "`voicemailExtension` TEXT NOT NULL," +
                        "`viewed` INTEGER NOT NULL," +
                        "`callerId` TEXT NOT NULL," +
                        "`name` TEXT NOT NULL," +
                        "`phone` TEXT NOT NULL," +
                        "`groupName` TEXT NOT NULL," +
                        "`timeMs` INTEGER NOT NULL," +
                        "`isVoicemail` INTEGER NOT NULL," +
                        "`duration` INTEGER," +
                        "`remotePath` TEXT," +
                        "PRIMARY KEY(`id`))"
            )

            // voicemail_records uses a TEXT primary key that maps each id to a single path.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `voicemail_records` (" +
                        "`id` TEXT NOT NULL," +
                        "`path` TEXT NOT NULL," +
                        "PRIMARY KEY(`id`))"
            )

            // The index names follow Room's index_<table>_<columns> pattern. The (viewed, timeMs)
            // pair supports filtering by viewed and then ordering by time.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_voicemails_viewed_timeMs ON voicemails(viewed, timeMs)")
            database.execSQL("CREATE INDEX IF NOT EXISTS index_voicemails_messageId ON voicemails(messageId)")
        }.onSuccess {
            database.setTransactionSuccessful()
        }

        // This runs on both outcomes: it commits when the success flag was set and rolls back when
        // it was not.
        database.endTransaction()
    }
}
