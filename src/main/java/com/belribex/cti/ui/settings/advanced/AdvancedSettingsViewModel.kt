/*
 * Forwards the proximity sensor toggle straight to the settings repository; with no argument, the
 * view model builds its own repository.
 */
package com.belribex.cti.ui.settings.advanced

import androidx.lifecycle.ViewModel

import com.belribex.cti.data.repository.SettingsRepository

/**
 * [ViewModel] for Advanced Settings-related logic.
 */
class AdvancedSettingsViewModel(private val settingsRepo: SettingsRepository = SettingsRepository()) : ViewModel() {

    fun setProximitySensorEnabled(enabled: Boolean) = settingsRepo.setProximitySensorEnabled(enabled)
}
