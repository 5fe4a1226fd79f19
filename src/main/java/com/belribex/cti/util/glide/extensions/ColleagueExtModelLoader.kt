/*
 * Maps a ColleagueExt straight to an avatar URL string. BaseGlideUrlLoader turns that string into
 * a GlideUrl and hands it to the concrete loader, which does the download.
 */
package com.belribex.cti.util.glide.extensions

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader

import java.io.InputStream

import org.linphone.LinphonePreferences

class ColleagueExtModelLoader(concreteLoader: ModelLoader<GlideUrl, InputStream>) :
    BaseGlideUrlLoader<ColleagueExt>(concreteLoader) {

    /**
     * Accepts every ColleagueExt, including one whose extension is empty.
     */
    override fun handles(colleagueExt: ColleagueExt): Boolean {
        return true
    }

    override fun getUrl(colleagueExt: ColleagueExt, width: Int, height: Int, options: Options): String {
        return String.format(
            AVATAR_URL_TEMPLATE,
            LinphonePreferences.instance().currentHost,
            LinphonePreferences.instance().currentPort,
            colleagueExt.extension
        )
    }
}
