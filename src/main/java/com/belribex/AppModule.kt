/*
 * Declares a Koin module that provides one shared Room database, built with the migrations from 1
 * to 2, 2 to 3 and 3 to 4, and two factories that build the PBX base URL and fetch the user
 * details again on every injection.
 */
package com.belribex

import android.content.Context
import androidx.room.Room
import com.belribex.core.currentHost
import com.belribex.core.currentPort
import com.belribex.core.wxSharedPreferences
import com.belribex.cti.data.room.AppDatabase
import com.belribex.cti.data.room.MIGRATION_1_2
import com.belribex.cti.data.room.MIGRATION_2_3
import com.belribex.cti.data.room.MIGRATION_3_4
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.linphone.LinphoneManager

val appModule =
    module {
        single {
            Room
                .databaseBuilder(get<Context>(), AppDatabase::class.java, "app-db.db")
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .build()
        }
        // Because this is a factory, every lookup reads host and port from the shared preferences
        // again, so saved changes apply to later injections.
        factory(named("pbxBaseUrl")) {
            val wxSharedPreferences = get<Context>().wxSharedPreferences
            PbxHelper
                .baseUrl(wxSharedPreferences.currentHost, wxSharedPreferences.currentPort)
        }
        factory<UserDetails> {
            // The manager instance is asked for mDetails on each lookup, and nothing is cached
            // here.
            LinphoneManager.getInstance().mDetails
        }
    }
