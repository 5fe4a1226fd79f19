/*
 * Supplies the ColleagueExtModelLoader for ColleagueExt models. It gives the loader the registry's
 * GlideUrl-to-InputStream loader, so the avatar URL built from an extension is downloaded by
 * whichever network loader is registered for GlideUrl.
 */
package com.belribex.cti.util.glide.extensions

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

import java.io.InputStream

class ColleagueExtLoaderFactory : ModelLoaderFactory<ColleagueExt, InputStream> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<ColleagueExt, InputStream> {
        return ColleagueExtModelLoader(
            multiFactory.build(
                GlideUrl::class.java, InputStream::class.java
            )
        )
    }

    /**
     * The factory opens nothing in build, so there is nothing to release.
     */
    override fun teardown() {
        /* NO-OP */
    }
}
