/*
 * Resolves a ColleagueId to an extension and then to an avatar URL, which BaseGlideUrlLoader
 * fetches through the concrete GlideUrl loader.
 */
package com.belribex.cti.util.glide.extensions

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader
import com.belribex.cti.App
import com.belribex.cti.data.ColleaguesDataSource

import java.io.InputStream

import org.linphone.LinphonePreferences

class ColleagueIdModelLoader(concreteLoader: ModelLoader<GlideUrl, InputStream>) :
    BaseGlideUrlLoader<ColleagueId>(concreteLoader) {

    /**
     * Claims every ColleagueId; an id that yields no extension is dealt with in getUrl instead.
     */
    override fun handles(colleagueId: ColleagueId): Boolean {
        return true
    }

    override fun getUrl(colleagueId: ColleagueId, width: Int, height: Int, options: Options): String {
        // A positive id is looked up in ColleaguesDataSource. Zero or a negative id means the
        // current user's extension from App, which is null when App.getInstance() returns null.
        val extension =
            if (colleagueId.id > 0) {
                ColleaguesDataSource.instance.getColleague(colleagueId.id).extension
            } else {
                App.getInstance()?.currentExtension
            }

        // Fire unloadable url if extension is empty
        if (extension.isNullOrEmpty()) {
            return ""
        }

        // Uses the same template and argument order as ColleagueExtModelLoader, so an id and its
        // extension produce identical URLs.
        return String.format(
            AVATAR_URL_TEMPLATE,
            LinphonePreferences.instance().currentHost,
            LinphonePreferences.instance().currentPort,
            extension
        )
    }
}
