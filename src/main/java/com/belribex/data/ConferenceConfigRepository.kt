/*
 * Stores one ConferenceConfig in a private preferences file and leaves the key mapping to the
 * SharedPreferences.conferenceConfig extension. saveConferenceConfig writes, the conferenceConfig
 * getter reads fresh each time, and conferenceConfigFlow rebuilds the whole config on every
 * change.
 */
package com.belribex.data

import android.content.Context
import com.belribex.core.changesFlow
import com.belribex.data.models.ConferenceConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * Persists the group chat and SMS bot domains in the `conference_config`
 * [android.content.SharedPreferences] file.
 */
class ConferenceConfigRepository(context: Context) {
    private val sharedPreferences = context.getSharedPreferences("conference_config", Context.MODE_PRIVATE)

    fun saveConferenceConfig(conferenceConfig: ConferenceConfig) {
        sharedPreferences.conferenceConfig = conferenceConfig
    }

    val conferenceConfig: ConferenceConfig
        get() = sharedPreferences.conferenceConfig

    /**
     * onStart emits the current config first, so collectors get a value before any preference
     * changes.
     */
    fun conferenceConfigFlow(): Flow<ConferenceConfig> = sharedPreferences
        .changesFlow()
        .map { (preferences, _) -> preferences.conferenceConfig }
        .onStart { emit(sharedPreferences.conferenceConfig) }
}
