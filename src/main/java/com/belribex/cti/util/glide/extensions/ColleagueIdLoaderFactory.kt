/*
 * Supplies the ColleagueIdModelLoader for ColleagueId models. It gives the loader the registry's
 * GlideUrl-to-InputStream loader, so once an id is resolved to a URL, the download goes through
 * whichever network loader is registered for GlideUrl.
 */
package com.belribex.cti.util.glide.extensions

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

import java.io.InputStream

class ColleagueIdLoaderFactory : ModelLoaderFactory<ColleagueId, InputStream> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<ColleagueId, InputStream> {
        return ColleagueIdModelLoader(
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
