package com.belribex.cti.util.glide.extensions

/**
 * Equality and hash depend only on id, so two instances with the same id are interchangeable
 * models.
 */
class ColleagueId(val id: Long) {
    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is ColleagueId && other.id == id
    }
}
