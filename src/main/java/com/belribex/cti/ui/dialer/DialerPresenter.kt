/*
 * Looks up a colleague by extension and starts SMS conversations, reporting results to DialerView.
 * loadColleague registers a single-shot listener before a direct lookup on IO, so the colleague
 * can arrive by either route. A direct hit unregisters the listener and shows the result at once.
 * Otherwise, after one second, progress is shown unless the listener has already delivered.
 * onColleagueLoaded hides progress and then shows either the colleague or the empty state.
 */
package com.belribex.cti.ui.dialer

import android.util.Log
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.service.xmpp.sms.SmsConversationManager
import com.belribex.cti.ui.base.BasePresenter
import com.belribex.cti.util.concurrentIO
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import kotlin.time.Duration.Companion.seconds

class DialerPresenter(private val dataSource: ColleaguesDataSource) : BasePresenter<DialerView>(), KoinComponent {

    internal val tag = "DialerPresenter"

    fun loadColleague(extension: String) {
        checkViewAttached()
        launch {
            var hasLoaded = false

            // The listener is registered before the lookup so that a colleague delivered while the
            // lookup runs is not missed.
            val listener = ColleaguesDataSource.SingleShotColleagueListener {
                hasLoaded = true
                onColleagueLoaded(it)
            }
            dataSource.setSingleShotColleagueListener(extension, listener)

            val colleague = performLoadColleague(extension)
            if (colleague != null) {
                // Removing the listener keeps it from delivering the same colleague a second time.
                dataSource.removeSingleShotColleagueListener(extension, listener)
                onColleagueLoaded(colleague)
                return@launch
            }

            // Show progress only if the listener has not delivered the colleague in the meantime
            delay(1000)
            // Example: the lookup returns null and the listener fires at 400 ms, so no progress is
            // shown. If it fires at 1500 ms, progress appears at 1000 ms and onColleagueLoaded
            // hides it.
            if (!hasLoaded) {
                view?.showProgress(true)
            }
        }
    }

    fun startSmsConversation(number: String) {
        val manager = get<SmsConversationManager>()
        launch {
            runCatching {
                // A timeout throws inside runCatching and is handled by onFailure like any other
                // error.
                withTimeout(10.seconds) {
                    manager.startConversation(number, number)
                }
            }
                .onSuccess { chat ->
                    chat?.let {
                        view?.startChat(it)
                    }
                }
                .onFailure {
                    Log.e(tag, "Start SMS conversation failed", it)
                    view?.showError(it)
                }
        }
    }

    private suspend fun performLoadColleague(extension: String): Colleague? = concurrentIO {
        dataSource.getColleague(extension, false)
    }

    /**
     * Progress is always hidden before the result is shown; nothing happens if no view is
     * attached.
     */
    private fun onColleagueLoaded(colleague: Colleague?) {
        view?.run {
            showProgress(false)
            if (colleague != null) {
                showColleagueLoaded(colleague)
            } else {
                showNoColleagueLoaded()
            }
        }
    }

}
