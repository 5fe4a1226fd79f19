/*
 * Loads colleague avatars through Glide using cache signatures from SignatureFactory, and serves
 * as both success and failure delegate for those requests. After a remote load succeeds, it stores
 * the model key and its signature through the DAO. On a failed load, it reads the last stored
 * signature for that model and retries the load with it. It also records avatar invalidations so
 * that each registered caller can see a change once. The application and dao must be set before
 * any of this runs.
 */
package com.belribex.cti.util.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.belribex.cti.App
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.room.GlideDAO
import com.belribex.cti.data.room.GlideResource
import com.belribex.cti.util.glide.cache.SignatureFactory
import com.belribex.cti.util.glide.cache.TimeSignature
import com.belribex.cti.util.glide.extensions.ColleagueExt
import com.belribex.cti.util.glide.extensions.ColleagueId
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.linphone.LinphonePreferences

object Glider: SuccessResultDelegate, FailureResultDelegate {

    /**
     * The setter also passes a non-null application to SignatureFactory, so set this before
     * signatures are requested.
     */
    @JvmStatic
    var application: App? = null
        set(value) {
            field = value
            if (value != null) {
                SignatureFactory.setApplication(value)
            }
        }

    @JvmStatic
    lateinit var dao: GlideDAO

    private var userAvatarChanged = false

    private val userAvatarChecks = mutableMapOf<String, AtomicBoolean>()

    /**
     * The first call for a caller registers a cleared flag and returns userAvatarChanged. Later
     * calls return that caller's flag and reset it to false, so each caller sees true only once
     * after each invalidation.
     */
    @JvmStatic
    fun isUserAvatarInvalidated(callerName: String) = if (userAvatarChecks.containsKey(callerName)) {
        userAvatarChecks[callerName]?.getAndSet(false) ?: userAvatarChanged
    } else {
        userAvatarChecks[callerName] = AtomicBoolean(false)
        userAvatarChanged
    }

    /**
     * DiskCacheStrategy.DATA caches the fetched source data. The signature string given to the
     * listener is what onSuccess stores.
     */
    @JvmStatic
    fun loadAvatar(ctx: Context, colleague: Colleague, target: CustomTarget<Drawable>) {

        try {

            val signature = SignatureFactory.getSignature(colleague)

            GlideApp.with(ctx)
                    .load(ColleagueExt(colleague.extension))
                    .signature(SignatureFactory.getSignature(colleague))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(GlideRequestListener(ctx, signature.toString(), this, this, Drawable::class))
                    .into(target)
        }

        catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Glide notifies both listeners: the caller's own listener and Glider's listener, which does
     * the persistence and the retry.
     */
    @JvmStatic
    fun loadAvatar(ctx: Context, colleague: Colleague, target: CustomTarget<Drawable>, requestListener: RequestListener<Drawable>) {

        try {

            val signature = SignatureFactory.getSignature(colleague)

            GlideApp.with(ctx)
                    .load(ColleagueExt(colleague.extension))
                    .addListener(requestListener)
                    .signature(signature)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .addListener(GlideRequestListener(ctx, signature.toString(), this, this, Drawable::class))
                    .into(target)
        }

        catch (e: Exception) { e.printStackTrace() }
    }



    @JvmStatic
    fun invalidateCacheForUserAvatar() {

        // The new signature is the current time in whole seconds. For example, 1234567890123 ms is
        // stored as 1234567890.
        LinphonePreferences.instance().userAvatarSignature = (System.currentTimeMillis() / 1000).toInt()
        userAvatarChanged = true
        userAvatarChecks.forEach { it.value.set(true) }
    }

    /**
     * Runs on the IO dispatcher. The key is the extension, the id as a string, or the string model
     * itself. Other model types are not stored.
     */
    override fun onSuccess(model: Any?, signature: String) {

        CoroutineScope(Dispatchers.IO).launch {
            when(model) {
                is ColleagueExt -> dao.insertOrUpdate(GlideResource(0, model.extension, signature))
                is ColleagueId -> dao.insertOrUpdate(GlideResource(0, model.id.toString(), signature))
                is String -> dao.insertOrUpdate(GlideResource(0, model, signature))
            }
        }
    }

    /**
     * Nothing is retried without both a model and a target.
     */
    override fun <T> onFailed(context : Context, model: Any?, signature: String, target: Target<T>?, kClass: KClass<*>) {

        if(model == null) return
        if(target == null) return

        // Reload the model using the signature last stored for it
        CoroutineScope(Dispatchers.IO).launch {

            val resource = when(model) {
                is ColleagueExt -> dao.findByModel(model.extension)
                is ColleagueId -> dao.findByModel(model.id.toString())
                is String -> dao.findByModel(model)
                else -> return@launch
            }

            // A stored signature of "42" yields a key value of 42. If no row is found, the key
            // value is 0.
            val key = object: TimeSignature() { override val signature: Int
                get() = resource?.signature?.toInt() ?: 0
            }

            // The retry is switched back to the main dispatcher before the request is started.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    target.intoThis(GlideApp.with(context), model, key, kClass)
                }
                catch (e: Exception) { e.printStackTrace() }
            }
        }
    }

    /**
     * Builds a bitmap request or a drawable request to match klass, and casts this target to that
     * type. For any other class, no request is made.
     */
    internal fun Target<*>.intoThis(glideRequests: GlideRequests, model: Any, signature: Key, klass: KClass<*>) {

        if(klass == Bitmap::class) {
            glideRequests.asBitmap()
                .load(model)
                .signature(signature)
                .into(this as Target<Bitmap>)
        }

        else if(klass == Drawable::class) {
            glideRequests.load(model)
                .signature(signature)
                .into(this as Target<Drawable>)
        }
    }
}
