package com.belribex.cti.service.xmpp.presence

/**
 * Represents connected party details
 * @property id the party id
 * @property name the party name
 */
data class ConnectedInfo(val id: String? = null, val name: String? = null)
