/*
 * Splits XMPP addresses shaped name@host/resource; with no '@', name and host come back empty.
 */
package com.belribex.core.xmpp

fun String.parseXmppBareAddress(): String {
    return substringBefore("/")
}

fun String.parseXmppName(): String {
    return substringBefore("@", "")
}

fun String.isValidXmppAddress(): Boolean {
    // True only for exactly one '@' before any slash, even if name or host is empty.
    return this.parseXmppBareAddress().split("@").size == 2
}

fun String.parseXmppHost(): String {
    return this.parseXmppBareAddress().substringAfter("@", "")
}
