/*
 * Searches colleagues through PbxHelper against the currently stored host and port, turning a null
 * result into an empty list.
 */
package com.belribex.cti.data.source.colleague

import com.belribex.PbxHelper
import com.belribex.cti.data.Colleague
import org.linphone.LinphonePreferences

object ColleagueRemoteDataSource {

    fun searchColleagues(query: String): List<Colleague> {
        val pref = LinphonePreferences.instance()
        return PbxHelper.findColleagues(pref.currentHost, pref.currentPort, query) ?: listOf()
    }
}
