/*
 * String helpers that classify dialled input and convert text to and from HTML. isAddress,
 * isExtension and isPhoneNumber are independent checks on the whole string.
 * escapeSpecialCharacters encodes HTML characters, then turns line breaks into <br/>. unescapeHTML
 * turns named entities back into characters using a fixed, case-sensitive table and leaves <br/>
 * alone.
 */
package com.belribex.core

import android.text.TextUtils
import kotlin.text.Regex

/**
 * Up to five characters with none of * - + # ( ): "1234" and "" pass, "12*4" fails.
 */
val String.isAddress get() = length <= 5 && !(contains("*") || contains("-") || contains("+") || contains("#") || contains("(") || contains(")"))

/**
 * One to five digits only: "12345" matches, "123456" and "" do not.
 */
val ExtensionRegex = Regex("^[0-9]{1,5}\$")
val String.isExtension get() = matches(ExtensionRegex)

fun String.escapeSpecialCharacters(): String =
    TextUtils
        .htmlEncode(this)
        .replace("\r\n", "<br/>")
        .replace("\n", "<br/>")

/**
 * matches needs the whole string: "+12345678" passes, "12345678" fails for lack of the plus.
 */
private val PhoneRegex = Regex("\\+[0-9]{8,}")
val String.isPhoneNumber get() = matches(PhoneRegex)

// Removes any escaped HTML from a string
fun String.unescapeHTML(): String {
    var valStr = this
    var i = 0
    while (true) {
        // Find the next & and the ; after it
        val start = valStr.indexOf("&", i)
        if (start <= -1) break
        val end = valStr.indexOf(";", start)
        // When no ';' follows, end is -1, so scanning stops and later '&' characters are left as
        // they are.
        if (end <= start) break

        // The symbol includes both '&' and ';': in "a&lt;b", start is 1 and end is 4, so "&lt;" is
        // looked up and the result is "a<b".
        val symbol = valStr.substring(start, end + 1)
        val replacement = htmlEntities[symbol]
        if (replacement != null) {
            valStr = valStr.substring(0, start) + replacement + valStr.substring(end + 1)
        }
        // The scan moves past this '&': a replacement is not unescaped again, an unknown entity is kept.
        i = start + 1
    }
    return valStr
}

/**
 * Keys hold the full "&name;" form; numeric entities such as "&#39;" are absent, so they are kept
 * unchanged.
 */
private var htmlEntities: Map<String, String> = mapOf(
    "&lt;" to "<",
    "&gt;" to ">",
    "&amp;" to "&",
    "&quot;" to "\"",
    "&agrave;" to "à",
    "&Agrave;" to "À",
    "&acirc;" to "â",
    "&auml;" to "ä",
    "&Auml;" to "Ä",
    "&Acirc;" to "Â",
    "&aring;" to "å",
    "&Aring;" to "Å",
    "&aelig;" to "æ",
    "&AElig;" to "Æ",
    "&ccedil;" to "ç",
    "&Ccedil;" to "Ç",
    "&eacute;" to "é",
    "&Eacute;" to "É",
    "&egrave;" to "è",
    "&Egrave;" to "È",
    "&ecirc;" to "ê",
    "&Ecirc;" to "Ê",
    "&euml;" to "ë",
    "&Euml;" to "Ë",
    "&iuml;" to "ï",
    "&Iuml;" to "Ï",
    "&ocirc;" to "ô",
    "&Ocirc;" to "Ô",
    "&ouml;" to "ö",
    "&Ouml;" to "Ö",
    "&oslash;" to "ø",
    "&Oslash;" to "Ø",
    "&szlig;" to "ß",
    "&ugrave;" to "ù",
    "&Ugrave;" to "Ù",
    "&ucirc;" to "û",
    "&Ucirc;" to "Û",
    "&uuml;" to "ü",
    "&Uuml;" to "Ü",
    "&nbsp;" to " ",
    "&copy;" to "©",
    "&reg;" to "®",
    "&euro;" to "\u20ac"
)
