/*
 * Reads and writes the proximity sensor setting. Writes go to the advanced settings source, and
 * changes come back from the same source as an RxJava Observable of Boolean.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.source.settings.AdvancedSettingsLocalDataSource
import io.reactivex.Observable

class SettingsRepository(private val advancedSettings: AdvancedSettingsLocalDataSource
                         = AdvancedSettingsLocalDataSource) {

    fun setProximitySensorEnabled(enabled: Boolean) {
        advancedSettings.saveProximitySettings(enabled)
    }

    fun observeProximitySensorSettingsChanges(): Observable<Boolean> {
        return advancedSettings.observeProximitySensorSettings()
    }

}
