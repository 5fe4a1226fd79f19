/*
 * Loads a caller picture through the shared picture repository in the view-model scope and
 * publishes it as an (extension, bitmap) pair. `isPictureInCache` lets callers check the
 * repository cache without starting a load.
 */
package com.belribex.cti.ui.incall

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InCallPictureModel : ViewModel() {

    private val pictureMut = MutableLiveData<Pair<String, Bitmap>>()
    val picture: LiveData<Pair<String, Bitmap>> get() = pictureMut

    fun loadPicture(extension: String, isContactPermission: Boolean = false) {
        loadPictureAsync(extension, isContactPermission)
    }

    fun isPictureInCache(extension: String) = PictureRepository.isBitmapCached(extension)

    private fun loadPictureAsync(extension: String, isContactPermission: Boolean): Job = viewModelScope.launch {
        val bitmap = PictureRepository.getPicture(extension, isContactPermission)
        // Pairing the bitmap with its extension lets observers tell which extension a result
        // belongs to, since several loads may finish in any order.
        pictureMut.postValue(extension to bitmap)
    }
}
