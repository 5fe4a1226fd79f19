/*
 * Declares the view contract through which a list of media albums is shown.
 */
package com.belribex.cti.ui.media

import com.belribex.cti.data.media.MediaAlbum
import com.belribex.cti.ui.base.BaseView

interface MediaAlbumsView : BaseView {
    fun showMediaAlbums(albums: List<MediaAlbum>)
}
