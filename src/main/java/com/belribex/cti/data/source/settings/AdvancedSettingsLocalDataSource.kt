/*
 * Persists the proximity sensor setting to Linphone preferences and pushes each saved value to
 * subscribers through a hot stream.
 */
package com.belribex.cti.data.source.settings

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.linphone.LinphonePreferences

object AdvancedSettingsLocalDataSource {

    /**
     * A PublishSubject keeps no last value, so new observers do not get the current setting, only
     * values saved after they subscribe.
     */
    private val proximitySensorPublishSubject = PublishSubject.create<Boolean>()

    fun observeProximitySensorSettings(): Observable<Boolean> {
        return proximitySensorPublishSubject
    }

    fun saveProximitySettings(proximitySensorEnabled: Boolean) {
        LinphonePreferences.instance().setProximitySensorEnable(proximitySensorEnabled)
        proximitySensorPublishSubject.onNext(proximitySensorEnabled)
    }
}
