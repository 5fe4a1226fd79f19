/*
 * Wraps an extension string as an image model whose equality and hash come from that string alone.
 */
package com.belribex.cti.util.glide.extensions

class ColleagueExt(val extension: String) {
    override fun hashCode(): Int {
        return extension.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is ColleagueExt && other.extension == extension
    }
}
