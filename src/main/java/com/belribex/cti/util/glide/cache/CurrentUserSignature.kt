/*
 * Glide key that wraps a stored integer for the current user's avatar; equal integers give equal
 * keys and the same disk cache entry.
 */
package com.belribex.cti.util.glide.cache

import com.bumptech.glide.load.Key
import java.nio.ByteBuffer
import java.security.MessageDigest

class CurrentUserSignature(val signature: Int) : Key {

    override fun equals(o: Any?): Boolean {
        return o is CurrentUserSignature && o.signature == signature
    }

    override fun hashCode(): Int {
        return signature
    }

    /**
     * Writes a 32-byte buffer: the int in big-endian order in the first four bytes, zeros after.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ByteBuffer.allocate(32).putInt(signature).array())
    }

    override fun toString() = signature.toString()
}
