/*
 * Adapts Glide request callbacks to two delegates. A failed load passes its context, model,
 * signature, target and class to the failure delegate. A ready resource whose data came from the
 * remote source reports its model and signature to the success delegate.
 */
package com.belribex.cti.util.glide

import android.content.Context
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlin.reflect.KClass

class GlideRequestListener<T>(
        val context : Context,
        val signature: String,
        val successResultDelegate: SuccessResultDelegate,
        val failureResultDelegate: FailureResultDelegate,
        val klass: KClass<*>
): RequestListener<T> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>?, isFirstResource: Boolean): Boolean {

        failureResultDelegate.onFailed(context, model, signature, target, klass)
        // Returning false lets Glide carry on with its normal handling, such as notifying the
        // target.
        return false
    }


    override fun onResourceReady(resource: T, model: Any?, target: Target<T>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

        if(dataSource != null && dataSource == DataSource.REMOTE) {
            successResultDelegate.onSuccess(model, signature)
        }

        return false
    }
}
