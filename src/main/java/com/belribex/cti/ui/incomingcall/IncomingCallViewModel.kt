/*
 * Runs three LinphoneManager steps in a fixed order on the IO dispatcher. The work is started from
 * viewModelScope, so it is cancelled when this ViewModel is cleared.
 */
package com.belribex.cti.ui.incomingcall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belribex.cti.util.launchSilent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.linphone.LinphoneManager

class IncomingCallViewModel : ViewModel() {

    fun unfreezeApp() = viewModelScope.launchSilent {
        unfreezeAppAndStartPbx()
    }

    private suspend fun unfreezeAppAndStartPbx() = withContext(Dispatchers.IO) {
        // One catch wraps all three calls. If an earlier step throws, the later ones are skipped,
        // and the exception is only printed.
        try {
            LinphoneManager.getInstance().unfreezeApp()
            LinphoneManager.getInstance().startPBXIfOverAttempts()
            LinphoneManager.getInstance().clearAttemptsConnection()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
