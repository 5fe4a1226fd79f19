/*
 * Gives empty bodies to five ColleaguesListener callbacks, so an implementer overrides only the
 * ones it needs and ignores the rest.
 */
package com.belribex.cti.data

import android.graphics.Bitmap
import com.belribex.cti.service.presence.ColleaguePresence

interface ColleaguesListenerDefault : ColleaguesListener {
    override fun onColleagueChanged(colleagues: MutableList<Colleague?>) {}
    override fun onSubscriptionsChanged(colleagues: MutableList<Colleague?>) {}
    override fun onRosterUpdated() {}
    override fun onAvatarChanged(colleague: Colleague, avatar: Bitmap) {}
    override fun onPresenceChanged(colleague: Colleague, presence: ColleaguePresence) {}
}
