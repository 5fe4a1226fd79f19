/*
 * Callback contract for a failed image load, receiving the model, signature, target and resource
 * class.
 */
package com.belribex.cti.util.glide

import android.content.Context
import com.bumptech.glide.request.target.Target
import kotlin.reflect.KClass

interface FailureResultDelegate {

    fun <T> onFailed(context : Context, model : Any?, signature : String, target: Target<T>?, kClass: KClass<*>)
}
