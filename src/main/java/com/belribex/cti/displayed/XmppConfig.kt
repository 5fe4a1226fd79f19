/*
 * Credentials carried into the displayed-marker work input.
 */
package com.belribex.cti.displayed

data class XmppConfig(
    val extension: String,
    val username: String,
    val password: String
)
