/*
 * Exposes proximity-sensor setting changes from the settings repository as a one-shot live event,
 * with the Rx subscription tied to the view model's lifetime.
 */
package com.belribex.cti.ui.incall

import androidx.lifecycle.ViewModel
import com.belribex.cti.data.repository.SettingsRepository
import com.belribex.cti.util.SingleLiveEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class InCallViewModel(
    private val settingsRepo: SettingsRepository = SettingsRepository()
) : ViewModel() {

    val proximitySettingsData = SingleLiveEvent<Boolean>()

    private val disposables = CompositeDisposable()

    init {
        // Values are moved to the main thread before subscribing, because setting a LiveData
        // `value` is only allowed there.
        settingsRepo.observeProximitySensorSettingsChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .let { disposables.add(it.subscribe { enabled -> proximitySettingsData.value = enabled }) }
    }

    override fun onCleared() {
        // Ends the subscription so the repository stream no longer holds this view model.
        disposables.dispose()
    }
}
