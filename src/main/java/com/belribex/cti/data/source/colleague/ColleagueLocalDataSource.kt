/*
 * Looks up colleagues by JID or id in the running ObserverService's colleague data source, giving
 * null when the service or that source is absent.
 */
package com.belribex.cti.data.source.colleague

import com.belribex.cti.data.Colleague
import com.belribex.cti.service.ObserverService

object ColleagueLocalDataSource {

    fun getColleagueByJid(jid: String): Colleague? {
        return ObserverService.instance?.colleaguesDataSource?.getColleagueByJID(jid)
    }

    fun getColleagueById(id: Long) : Colleague? {
        return ObserverService.instance?.colleaguesDataSource?.getColleague(id)
    }
}
