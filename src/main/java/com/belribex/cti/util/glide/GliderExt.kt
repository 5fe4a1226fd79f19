/*
 * Loads a colleague's avatar through Glide, by numeric id or by extension string, into an
 * ImageView or a CustomTarget. Each function gets a cache key from SignatureFactory, sets it as
 * the request signature and passes its string form to a GlideRequestListener that reports to
 * Glider. As a result, a cached avatar is reused only while SignatureFactory keeps returning an
 * equal key.
 */
package com.belribex.cti.util.glide

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.belribex.R
import com.belribex.cti.App
import com.belribex.cti.util.glide.cache.SignatureFactory
import com.belribex.cti.util.glide.extensions.ColleagueExt
import com.belribex.cti.util.glide.extensions.ColleagueId

/**
 * SignatureFactory treats an id of -1 as the current user without looking up a colleague. The
 * avatar drawable covers loading, failure and a null model.
 */
fun ImageView.loadAvatar(colleagueId: Long, vararg options: RequestOptions) {
    val signatureKey = SignatureFactory.getSignature(colleagueId)
    context
        .let {
            // Caller options are applied after the defaults, so any value they set explicitly
            // replaces them. Signature and diskCacheStrategy are set later still and override the
            // caller's. Each cast of Glider throws ClassCastException at runtime if it lacks that
            // delegate interface.
            GlideApp
                .with(it)
                .load(ColleagueId(colleagueId))
                .fallback(R.drawable.avatar)
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .dontAnimate()
                .listener(
                    GlideRequestListener(
                        context,
                        signatureKey.toString(),
                        Glider as SuccessResultDelegate,
                        Glider as FailureResultDelegate,
                        Drawable::class
                    )
                )
                .let {
                    // Folds the options onto the builder in order; with no options the builder
                    // passes through unchanged.
                    var resultBuilder = it
                    options.forEach { option ->
                        resultBuilder = resultBuilder.apply(option)
                    }

                    resultBuilder
                }
                .signature(signatureKey)
        }
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .into(this)
}

/**
 * Same request as the id overload; an extension equal to the app's current extension gets the
 * current user's signature.
 */
fun ImageView.loadAvatar(colleagueExt: String, vararg options: RequestOptions) {
    val signatureKey = SignatureFactory.getSignature(colleagueExt)
    context
        .let {
            GlideApp
                .with(it)
                .load(ColleagueExt(colleagueExt))
                .fallback(R.drawable.avatar)
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .dontAnimate()
                .listener(
                    GlideRequestListener(
                        context,
                        signatureKey.toString(),
                        Glider as SuccessResultDelegate,
                        Glider as FailureResultDelegate,
                        Drawable::class
                    )
                )
                .let {
                    var resultBuilder = it
                    options.forEach { option ->
                        resultBuilder = resultBuilder.apply(option)
                    }

                    resultBuilder
                }
                .signature(signatureKey)
        }
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .into(this)
}

fun CustomTarget<Drawable>.loadAvatar(ctx: Context?, colleagueExt: String) {
    var signatureKey: Key? = null
    // Plain let rather than ?.let, so the signature is computed even when ctx is null and the
    // later !! cannot fail. A null ctx falls back to App.getInstance() for both Glide and the
    // listener.
    ctx.let{
        signatureKey = SignatureFactory.getSignature(colleagueExt)
        it
    }
    .let { GlideApp.with(it ?: App.getInstance()) }
    .let { it.load(ColleagueExt(colleagueExt)).signature(signatureKey!!) }
    .let { it.diskCacheStrategy(DiskCacheStrategy.ALL) }
    .listener(
        GlideRequestListener(
            ctx ?: App.getInstance(),
            signatureKey.toString(),
            Glider as SuccessResultDelegate,
            Glider as FailureResultDelegate,
            Drawable::class
        )
    )
    .into(this)
}
