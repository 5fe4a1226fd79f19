/*
 * Fetches a colleague's avatar in the view model's coroutine scope and publishes it in two ways:
 * the drawable alone through avatar, and the colleague paired with the full Avatar through
 * colleagueAvatarData. The secondary constructor builds a default repository from the app's shared
 * colleagues data source.
 */
package com.belribex.cti.ui.viewmodel

import android.app.Application
import android.graphics.drawable.Drawable

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.data.repository.Avatar
import com.belribex.cti.data.repository.AvatarRepository
import com.belribex.cti.data.repository.AvatarRepositoryImpl
import com.belribex.cti.util.SingleLiveEvent

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AvatarModel(app: Application, private val avatarRepository: AvatarRepository) :
    AndroidViewModel(app) {

    private val _avatar: MutableLiveData<Drawable> = MutableLiveData()
    val avatar: LiveData<Drawable> = _avatar
    val colleagueAvatarData = SingleLiveEvent<Pair<Colleague, Avatar>>()

    constructor(app: Application) : this(
        app,
        AvatarRepositoryImpl(app, ColleaguesDataSource.getInstance(app.applicationContext))
    )

    fun loadAvatar(colleague: Colleague) {
        loadAvatarAsync(colleague)
    }

    /**
     * The returned Job is ignored by loadAvatar; the coroutine is cancelled with viewModelScope
     * when the model is cleared.
     */
    private fun loadAvatarAsync(colleague: Colleague): Job {
        return viewModelScope.launch {
            val avatar = avatarRepository.getAvatar(colleague)
            // postValue delivers the drawable later through the main thread, while setValue on the
            // next line delivers at once, so pair observers can see a result before avatar
            // observers get the drawable.
            _avatar.postValue(avatar.drawable)
            colleagueAvatarData.setValue(Pair(colleague, avatar))
        }
    }
}
