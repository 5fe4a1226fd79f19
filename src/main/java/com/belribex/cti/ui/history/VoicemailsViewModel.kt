package com.belribex.cti.ui.history

/**
 * Pair accessors: the extension is stored first and the message id second.
 */
private val Pair<String, String>.voicemailExtension get() = first
private val Pair<String, String>.messageId get() = second
