/*
 * Runs a two-step media picker: an albums list first, then the files of the chosen album, and
 * finally it returns the chosen media's path to the caller. The albums fragment calls
 * onAlbumSelected and the files fragment calls onMediaSelected. The send button reads the shared
 * selectedMedia to build the result intent. While the screen is resumed, it also keeps a "visible"
 * flag in default shared preferences.
 */
package com.belribex.cti.ui.media

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.belribex.R
import com.belribex.cti.data.media.Media
import com.belribex.cti.data.media.MediaAlbum
import com.belribex.cti.util.replaceFragmentInActivity

class MediaActivity : FragmentActivity(),
    MediaAlbumsFragment.OnAlbumSelectedListener,
    MediaFilesFragment.OnMediaSelectedListener {

    companion object {
        const val EXTRA_MEDIA_PATH = "extra_media_path"
    }

    /**
     * Set by onMediaSelected and read by onSendClick. Null means nothing is chosen, and then the
     * send button is hidden.
     */
    private var selectedMedia: Media? = null
    private lateinit var btnSend: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media)

        findViewById<View>(R.id.backButton).setOnClickListener { onBackClick() }

        btnSend = findViewById(R.id.btnSend)
        btnSend.setOnClickListener { onSendClick() }

        // Runs only on a fresh start. After recreation the fragment manager restores the current
        // fragment, so adding the albums list again would put a second copy on screen.
        if (savedInstanceState == null) {
            showAlbumsFragment()
        }
    }

    override fun onBackPressed() {
        // Clears the selection before going back, so stepping back from the files list to the
        // albums list hides the send button.
        onMediaSelected(null)
        super.onBackPressed()
    }

    override fun onAlbumSelected(album: MediaAlbum) {
        replaceFragmentInActivity(
            MediaFilesFragment.newInstance(album.id),
            R.id.fragmentContainer, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        )
    }

    override fun onMediaSelected(media: Media?) {
        this.selectedMedia = media
        btnSend.visibility = if (selectedMedia == null) View.GONE else View.VISIBLE
    }

    private fun onSendClick() {
        val media = selectedMedia
        // A tap with no selection only hides the button again and leaves the activity open.
        if (media == null) {
            btnSend.visibility = View.GONE
        } else {
            val data = Intent()
            // The caller reads the path back as a string under EXTRA_MEDIA_PATH.
            data.putExtra(MediaActivity.EXTRA_MEDIA_PATH, media.path.toString())
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    private fun onBackClick() {
        try {
            onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showAlbumsFragment() {
        replaceFragmentInActivity(
            MediaAlbumsFragment.newInstance(), R.id.fragmentContainer
        )
    }

    override fun onResume() {
        super.onResume()

        // Shared "visible" flag marks this screen as being in the foreground
        with(PreferenceManager.getDefaultSharedPreferences(this).edit()) {
            putBoolean("visible", true)
            commit()
        }
    }

    override fun onPause() {
        super.onPause()

        // Cleared on every pause, so the flag is true only between onResume and onPause.
        with(PreferenceManager.getDefaultSharedPreferences(this).edit()) {
            putBoolean("visible", false)
            commit()
        }
    }

}
