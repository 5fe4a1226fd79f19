/*
 * Contract the media presenter uses to show loaded media and the selected entry.
 */
package com.belribex.cti.ui.media

import com.belribex.cti.data.media.Media
import com.belribex.cti.ui.base.BaseView

interface MediaFilesView : BaseView {
    fun showMediaList(mediaList: List<Media>, selectedMedia: Media?)
}
