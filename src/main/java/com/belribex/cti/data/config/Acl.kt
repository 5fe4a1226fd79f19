/*
 * Answers permission checks from four maps of Boolean flags keyed by string, where each check
 * tries the exact key, then a catch-all key, then the caller's default. retrieve chooses the live
 * user details when the manager exists, otherwise the stored preferences.
 */
package com.belribex.cti.data.config

import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences

data class Acl(
        private val viewGeoMap: Map<String, Boolean> = emptyMap(),
        private val seeCallsMap: Map<String, Boolean> = emptyMap(),
        private val canSetMap: Map<String, Boolean> = emptyMap(),
        private val canUseMap: Map<String, Boolean> = emptyMap()
) {
    enum class CanUse {
        PERSONALRECORD,
        all,
        CONTACT_CENTER
    }

    enum class CanSet {
        BCF,
        UCF,
        FCF,
        CW,
        MEXT,
        P_INFO,
        PREDEFINED_ADVANCED_MOBILE_SETTINGS,
        STATUS,
        all
    }

    @JvmOverloads
    fun viewGeo(groupDn: String?, default: Boolean = true): Boolean {
        // Example: with only EVERYBODY=false stored, viewGeo("g1") returns false; with the map
        // empty it returns true. A null groupDn matches no entry and falls through to the
        // catch-all.
        return viewGeoMap[groupDn] ?: viewGeoMap[EVERYBODY_KEY] ?: default
    }

    @JvmOverloads
    fun seeCalls(groupDn: String?, default: Boolean = true): Boolean {
        return seeCallsMap[groupDn] ?: seeCallsMap[EVERYBODY_KEY] ?: default
    }

    @JvmOverloads
    fun canset(canSet: CanSet, default: Boolean = true): Boolean {
        // The catch-all is the literal "all", which is also CanSet.all's name, so
        // canset(CanSet.all) reads that same entry.
        return canSetMap[canSet.name] ?: canSetMap["all"] ?: default
    }

    @JvmOverloads
    fun canUse(canUse: CanUse, default: Boolean = true): Boolean {
        return canUseMap[canUse.name] ?: canUseMap["all"] ?: default
    }

    companion object {
        const val EVERYBODY_KEY = "EVERYBODY"

        // Prefers the live user details, falls back to stored preferences, then to an empty Acl.
        @JvmStatic
        fun retrieve(): Acl {
            // Checking isInstanciated first avoids asking for an instance before one exists.
            val acl: Acl? = if (LinphoneManager.isInstanciated()) {
                LinphoneManager.getInstance().details?.acl
            } else {
                LinphonePreferences.instance().acl
            }
            return acl ?: Acl()
        }
    }
}
