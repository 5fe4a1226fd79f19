/*
 * Pulls conference fields out of invitation text. Every parser returns null unless the text holds
 * an https link containing /conf/.
 */
@file:JvmName("MessageHelpers")

package com.belribex.cti.data

private val ConferenceLinkRegex = "https://.+/conf/".toRegex()

fun containsConferenceInvite(text: String) = text.contains(ConferenceLinkRegex)
/**
 * With an @, the title lies between the first colon and " @". Without one, it is taken from the
 * quoted phrase or from between the colon and the link.
 */
fun parseConferenceTitle(text: String): String? {
    return if (!containsConferenceInvite(text)) null
    else if (text.contains("@")) text.substringAfter(":").substringBefore(" @").trim()
    else if (
          text
          .trim()
          .startsWith("To start the conference \"")
      ) text.substringAfter("To start the conference \"").substringBeforeLast('"').trim()
    else text.substringAfter(":").substringBefore("https://").trim()
}
fun parseConferenceId(text: String) :String? {
   return if (!containsConferenceInvite(text)) null
    else text.substringAfter("/conf/").substringBefore(" ")
}

/**
 * Takes the last space-separated token of the trimmed text.
 */
fun parseConferenceNumber(text: String): String? {
    return if (!containsConferenceInvite(text)) null
    else text.trim().substringAfterLast(" ")
}

fun parseConferenceTimeText(text: String): String? {
    return if (!containsConferenceInvite(text) || !text.contains("@")) null
    else text.substringAfter("@").substringBefore("https://").trim()
}

fun parseConferenceUrl(text: String) = if (!containsConferenceInvite(text)) null
    else "https://" + text.substringAfter("https://").substringBefore(" or call").trim()
