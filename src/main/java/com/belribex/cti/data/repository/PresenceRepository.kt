/*
 * Fetches a colleague's presence from the data source on a chosen dispatcher. It keeps the last
 * known value in LinphoneManager.lastPresence, keyed by the username taken from the colleague's
 * extension.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.service.presence.ColleaguePresence
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.linphone.LinphoneManager
import org.linphone.LinphoneUtils

class PresenceRepository(
        private val colleaguesDataSource: ColleaguesDataSource,
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    suspend fun getPresence(colleague: Colleague): ColleaguePresence? {
        val presence = loadPresence(colleague)
        // A null result leaves the cached entry untouched, so the method returns the last presence
        // stored for that username, which may itself be null.
        if (presence != null) {
            LinphoneManager.lastPresence.put(LinphoneUtils.getUsernameFromAddress(colleague.extension), presence)
        }
        return LinphoneManager.lastPresence.get(LinphoneUtils.getUsernameFromAddress(colleague.extension))
    }

    private suspend fun loadPresence(colleague: Colleague): ColleaguePresence? {
        return withContext(ioDispatcher) {
            colleaguesDataSource.getColleaguePresence(colleague)
        }
    }
}
