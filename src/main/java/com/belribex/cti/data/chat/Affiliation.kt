/*
 * Lists chat affiliation levels; fromString matches names case-insensitively and throws
 * IllegalArgumentException for unknown names.
 */
package com.belribex.cti.data.chat

import java.util.Locale

enum class Affiliation {
    OWNER, ADMIN, MEMBER, NONE, UNKNOWN
    ;

    companion object {
        fun fromString(string: String) = valueOf(string.uppercase(Locale.US))
    }
}
