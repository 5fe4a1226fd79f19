/*
 * Base for time-based Glide keys: equality, hash and disk-cache bytes all come from the int
 * signature, so two subclasses holding the same value compare equal.
 */
package com.belribex.cti.util.glide.cache

import com.bumptech.glide.load.Key
import java.nio.ByteBuffer
import java.security.MessageDigest

abstract class TimeSignature : Key {

    /**
     * DaySignature and MinuteSignature override this getter, so for them this default of 0 is not
     * used.
     */
    open val signature: Int = 0

    override fun equals(o: Any?): Boolean {
        return o is TimeSignature && o.signature == signature
    }

    override fun hashCode(): Int {
        return signature
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ByteBuffer.allocate(32).putInt(signature).array())
    }
}
