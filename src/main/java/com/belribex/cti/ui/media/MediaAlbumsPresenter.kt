/*
 * loadAlbums calls checkViewAttached, runs getAlbums through asyncIO, and passes the list to
 * onAlbumsLoaded. onAlbumsLoaded skips delivery if view has become null by then.
 */
package com.belribex.cti.ui.media

import com.belribex.cti.data.media.MediaAlbum
import com.belribex.cti.data.source.media.MediaDataSource
import com.belribex.cti.ui.base.BasePresenter
import com.belribex.cti.util.asyncIO

class MediaAlbumsPresenter(private val dataSource: MediaDataSource) :
    BasePresenter<MediaAlbumsView>() {

    fun loadAlbums() {
        checkViewAttached()
        asyncIO({ dataSource.getAlbums() }, { onAlbumsLoaded(it) })
    }

    internal fun onAlbumsLoaded(mediaAlbums: List<MediaAlbum>) {
        view?.showMediaAlbums(mediaAlbums)
    }
}
