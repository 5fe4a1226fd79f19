package com.belribex.cti.util.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.belribex.cti.util.glide.extensions.ColleagueExt
import com.belribex.cti.util.glide.extensions.ColleagueExtLoaderFactory
import com.belribex.cti.util.glide.extensions.ColleagueId
import com.belribex.cti.util.glide.extensions.ColleagueIdLoaderFactory
import java.io.InputStream

/**
 * The app's Glide module: avatars are loaded from ColleagueExt and ColleagueId models through the
 * loaders that turn them into avatar URLs.
 */
@GlideModule
class CtiAppGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(ColleagueExt::class.java, InputStream::class.java, ColleagueExtLoaderFactory())
        registry.append(ColleagueId::class.java, InputStream::class.java, ColleagueIdLoaderFactory())
    }
}
