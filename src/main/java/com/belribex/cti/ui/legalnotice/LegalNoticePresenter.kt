/*
 * Loads the notice text through the injected FileReader and delivers it to the attached
 * LegalNoticeView.
 */
package com.belribex.cti.ui.legalnotice

import com.belribex.cti.data.source.Success
import com.belribex.cti.data.source.filereader.FileReader
import com.belribex.cti.ui.base.BasePresenter
import com.belribex.cti.util.launchSilent

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class LegalNoticePresenter(
    private val fileReader: FileReader,
    uiContext: CoroutineContext = Dispatchers.Main
) : BasePresenter<LegalNoticeView>(uiContext) {

    /**
     * Reads the legal notice text on the IO dispatcher and passes it to the view.
     */
    fun loadLegalNoticeText() = launchSilent {
        checkViewAttached()
        view?.showProgress(true)
        // The read runs on Dispatchers.IO while this coroutine suspends; progress is shown before
        // the read and hidden once it returns.
        val result = async(Dispatchers.IO) { fileReader.read() }.await()
        view?.showProgress(false)
        // Success passes its data to the view, and Error passes its exception to the view.
        when (result) {
            is Success -> view?.showLegalNoticeText(result.data)
            is com.belribex.cti.data.source.Error -> view?.showError(result.exception)
        }
    }
}
