/*
 * Gives a Presence a display-ready status: the HTML-unescaped text, or an empty string when status
 * is null.
 */
@file:JvmName("PresenceExtKt")

package com.belribex.cti.util

import com.belribex.core.unescapeHTML
import com.belribex.cti.service.presence.Presence

val Presence.displayStatus: String
    get() = this.status?.unescapeHTML() ?: ""
