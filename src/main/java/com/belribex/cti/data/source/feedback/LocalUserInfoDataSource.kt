/*
 * Supplies the current user's profile fields, reading nine from the details held by the
 * LinphoneManager instance and the rest from LinphonePreferences. Every getter reads afresh, so
 * values follow later changes, and a missing manager or details object yields an empty string
 * instead of null.
 */
package com.belribex.cti.data.source.feedback

import com.belribex.UserDetails
import javax.inject.Inject
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences

class LocalUserInfoDataSource @Inject constructor() : UserInfoDataSource {

    /**
     * Resolved on each access; an exception from getInstance is printed and turned into null, so
     * the detail getters fall back to empty strings.
     */
    private val manager: LinphoneManager?
        get() = try {
            LinphoneManager.getInstance()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    override val office: String
        get() = manager?.mDetails?.officePhone ?: ""

    override val serial: String
        get() {
            val str = manager?.mDetails?.pbxDn ?: ""
            return str.parseSerial()
        }
    override val role: String
        get() = manager?.mDetails?.role ?: ""
    override val license: String
        get() = manager?.mDetails?.licenseType ?: ""
    override val department: String
        get() = manager?.mDetails?.department ?: ""
    override val fax: String
        get() = manager?.mDetails?.faxNumber ?: ""
    override val uid: String
        get() = manager?.mDetails?.uid ?: ""
    override val mobile: String
        get() = manager?.mDetails?.mobile ?: ""
    override val language: String
        get() = manager?.mDetails?.lang ?: ""
    override val extension: String
        get() = LinphonePreferences.instance().username
    override val domain: String
        get() = LinphonePreferences.instance().sharedPreferences.getString("host", "") ?: ""
    override val email: String
        get() = LinphonePreferences.instance().sharedPreferences.getString("email", "") ?: ""
    override val isDebugEnabled: Boolean
        get() = LinphonePreferences.instance().isDebugEnabled
    override val name: String
        get() = LinphonePreferences.instance().usernameString

    // Extracts the pbxid value from the DN, with or without trailing components
    private fun String?.parseSerial() : String {
        var str: String = this ?: ""
        // The value runs to the next comma, e.g. "ou=x,pbxid=ABC,o=y" and "pbxid=ABC,o=y,c=z"
        // both give "ABC".
        var result = "^.*pbxid=([^,]*),.*$".toRegex().find(str)?.groups?.get(1)?.value ?: ""
        // The first pattern needs a comma after the value, so when pbxid is the last component it
        // finds nothing and this pattern takes everything after "pbxid=", e.g. "o=y,pbxid=ABC"
        // gives "ABC"; with no pbxid at all, both give an empty string.
        if (result.isEmpty())
            result = "^.*pbxid=(.*)$".toRegex().find(str)?.groups?.get(1)?.value ?: ""
        return result
    }
}
