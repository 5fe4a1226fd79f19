/*
 * Resolves a bitmap for an extension or phone number, backed by a process-wide LRU cache. A phone
 * number is first mapped to a colleague's extension. If no colleague matches and contact
 * permission is given, the device contacts are searched and the contact photo is returned
 * directly. Otherwise the picture is loaded through Glide's `loadAvatar` into a one-shot target,
 * which resumes the suspended caller.
 */
package com.belribex.cti.ui.incall

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.ContactsContract
import android.util.LruCache
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.belribex.R
import com.belribex.core.isPhoneNumber
import com.belribex.cti.App
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.util.glide.loadAvatar
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object PictureRepository {
    /**
     * The limit is in bytes: 2 × 1024 × 1024 = 2,097,152. A 100×100 ARGB_8888 bitmap takes 40,000
     * bytes, so about 52 of those fit.
     */
    private const val bitmapCacheSize = 2 * 1024 * 1024 // 2 MB.
    private val bitmapCache =
        object : LruCache<String, Bitmap>(bitmapCacheSize) {
            // Without this override, LruCache counts entries, not bytes, and the limit above would
            // mean 2 million bitmaps.
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount
            }
        }

    fun isBitmapCached(token: String) = bitmapCache[token] != null

    /**
     * Suspending version of [loadAvatar] with its own bitmap cache.
     * Phone numbers that don't belong to a colleague are looked up in the device contacts
     * when [isContactPermission] is set.
     */
    suspend fun getPicture(ext: String, isContactPermission: Boolean) = bitmapCache[ext]
        ?: suspendCancellableCoroutine<Bitmap> { continuation ->
            var extension: String? = null

            // Only phone numbers are mapped to a colleague; other tokens go to Glide unchanged.
            if (ext.isPhoneNumber) {
                extension = ColleaguesDataSource.instance.getColleagueByNumber(ext)?.extension

                // The contacts path runs only when no colleague extension was found and contact
                // permission is given.
                if (extension.isNullOrEmpty() && isContactPermission) {
                    val app = App.getInstance()
                    val result = if (app != null) {
                        val contentResolver = app.contentResolver
                        val cursor = contentResolver
                            .query(
                                Uri.withAppendedPath(
                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(ext)
                                ),
                                arrayOf(
                                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                                    ContactsContract.PhoneLookup._ID
                                ),
                                null,
                                null,
                                null
                            )
                        var contactId: String? = null
                        if (cursor != null) {
                            // If several contacts match, the ID from the last row is kept.
                            while (cursor.moveToNext()) {
                                contactId =
                                    cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID))
                            }
                            cursor.close()
                        }
                        // Starts from the default avatar, so a contact without a photo still gets
                        // an image.
                        var bitmap = BitmapFactory.decodeResource(
                            app.resources,
                            R.drawable.avatar
                        )
                        // The result is cached only when a contact was found. With no matching
                        // contact, the default avatar is returned uncached, and the next call
                        // queries again.
                        if (contactId != null) {
                            try {
                                val contactImage: InputStream? = ContactsContract.Contacts
                                    .openContactPhotoInputStream(
                                        contentResolver,
                                        ContentUris.withAppendedId(
                                            ContactsContract.Contacts.CONTENT_URI,
                                            contactId.toLong()
                                        )
                                    )
                                if (contactImage != null) {
                                    bitmap = BitmapFactory.decodeStream(contactImage)
                                    contactImage.close()
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            bitmap?.let { bitmapCache.put(ext, it) }
                        }
                        // Falls back to a blank 100×100 bitmap if decoding the avatar resource
                        // gave null.
                        bitmap ?: Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                    } else {
                        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                    }

                    // Resumes with the contacts result and returns, so the Glide path below is
                    // skipped.
                    continuation.resume(result)

                    return@suspendCancellableCoroutine
                }
            }

            // Glide is given the colleague's extension when one was found, otherwise the original
            // token.
            object : CustomTarget<Drawable>() {

                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    // Stores the bitmap under the original token, so a later call with the same
                    // phone number hits the cache.
                    bitmapCache.put(ext, resource.toBitmap())
                    // The `isActive` check skips resuming a continuation that was cancelled or has
                    // already been resumed.
                    if (continuation.isActive) continuation.resume(resource.toBitmap())
                }

                // Glider retries a failed load into this same target, so a callback may come
                // after the first one; only the first resumes. A failure gives the default avatar.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // A failed load is not cached, so the next request tries Glide again.
                    if (continuation.isActive) continuation.resume(
                        BitmapFactory.decodeResource(App.getInstance().resources, R.drawable.avatar)
                            ?: Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                    )
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            }.loadAvatar(null, extension ?: ext)
        }
}
