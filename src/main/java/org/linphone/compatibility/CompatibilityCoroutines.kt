/*
 * Looks up the contact name for a phone number as a cold Flow that emits exactly one string per
 * collection. The contacts query runs on the IO dispatcher. Non-phone input, no match or a null
 * name all fall back to the input text.
 */
package org.linphone.compatibility

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor

import com.belribex.core.isPhoneNumber

import kotlin.io.use
import kotlin.jvm.JvmStatic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object CompatibilityCoroutines {
    @JvmStatic
    fun getContactName(context: Context, phoneNumber: String): Flow<String> = flow {
        if (phoneNumber.isPhoneNumber) {
            // Match contacts on the last ten digits, without the international prefix sign
            val rawPhoneNumber = phoneNumber.replace("+", "").takeLast(10)
            val contentResolver = context.contentResolver
            // use closes the cursor after reading. A null cursor gives a null name.
            val name = getContactsCursor(contentResolver, rawPhoneNumber)?.use {
                if (it.count != 0) {
                    // Only the first row is read, so with several matches the first returned
                    // contact's name is used.
                    Compatibility.getContact(it, 0)?.name
                } else {
                    null
                }
            }
            emit(name ?: phoneNumber)
        } else {
            emit(phoneNumber)
        }
    }

    /**
     * withContext moves only the query to the IO dispatcher; emission stays on the collector's
     * context.
     */
    private suspend fun getContactsCursor(contentResolver: ContentResolver, search: String): Cursor? {
        return withContext(Dispatchers.IO) {
            Compatibility.getContactsCursor(contentResolver, search)
        }
    }
}
