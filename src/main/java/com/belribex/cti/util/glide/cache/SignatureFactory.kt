/*
 * Picks the Glide signature for an avatar: the current user gets a persisted timestamp key that
 * renews after a day, and any other colleague gets a key that changes each calendar day.
 * setApplication must run first, because every lookup except id -1 compares against app's current
 * extension and throws NullPointerException when app is unset.
 */
package com.belribex.cti.util.glide.cache

import com.belribex.cti.App
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import java.util.concurrent.TimeUnit
import org.linphone.LinphonePreferences

object SignatureFactory {

    var app: App? = null

    fun setApplication(app: App) {
        SignatureFactory.app = app
    }

    fun getSignature(ext: String):com.bumptech.glide.load.Key {
        checkAppObject()
        return when (ext == app!!.currentExtension) {
            true -> return getCurrentUserSignature()
            false -> return getCommonSignature()
        }
    }

    fun getSignature(id:Long): com.bumptech.glide.load.Key{
        if (id == -1L){
            return getCurrentUserSignature()
        }

        checkAppObject()

        // A colleague not found locally gives a null extension, which matches only if
        // currentExtension is also null.
        val ext = ColleaguesDataSource.getInstance(app).getColleagueLocal(id)?.extension

        return when(ext == app!!.currentExtension){
            true -> return getCurrentUserSignature()
            false -> return getCommonSignature()
        }
    }

    fun getSignature(colleague: Colleague): com.bumptech.glide.load.Key{
        return getSignature(colleague.extension)
    }

    private fun getCommonSignature(): com.bumptech.glide.load.Key {
        return com.belribex.cti.util.glide.cache.DaySignature()
    }

    private fun getCurrentUserSignature(): com.bumptech.glide.load.Key {
        val currentSignature = LinphonePreferences.instance().getUserAvatarSignature()
        // Seconds since the epoch; for example, a stored 1000 and a now of 87401 differ by 86401,
        // above 86400, so a new key is saved and returned.
        val now = (System.currentTimeMillis() / 1000).toInt()
        // Renew the stored signature once it is older than one day
        if (now - currentSignature > TimeUnit.DAYS.toSeconds(1)) {
            LinphonePreferences.instance().setUserAvatarSignature(now)
            return CurrentUserSignature(now)
        }
        return CurrentUserSignature(currentSignature)
    }

    private fun checkAppObject() {
        if (app == null) {
            throw NullPointerException("application context must not be null")
        }
    }
}
