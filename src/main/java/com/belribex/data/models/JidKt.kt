/*
 * Converts a collection of Jid values to their address strings, with duplicates collapsed into one
 * set entry.
 */
@file:JvmName("JidKt")

package com.belribex.data.models

fun Collection<Jid>.toStringSet(): Set<String> {
  return map { it.xmppAddress }.toSet()
}
