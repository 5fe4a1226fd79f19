/*
 * Shows a license text bundled in the app's assets as a scrolling list of paragraphs, with a back
 * button that leaves the screen. In onViewCreated the fragment builds an AssetsFileReader and a
 * LegalNoticePresenter, attaches itself as the view and starts the load. The presenter then calls
 * back into showLegalNoticeText or showError.
 */
package com.belribex.cti.ui.legalnotice

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belribex.R
import com.belribex.cti.data.source.filereader.AssetsFileReader

import org.linphone.FragmentsAvailable

class LegalNoticeFragment : Fragment(), LegalNoticeView {

    companion object {
        const val TAG = "LegalNoticeFragment"
        /**
         * A blank line separates paragraphs, so "A\n\nB" becomes two list items and text with no
         * blank line becomes one.
         */
        const val PARAGRAPHS_DELIMITER = "\n\n"

        /**
         * Set in onResume and cleared in onPause and onDestroy, so it holds this fragment only
         * while the fragment is resumed.
         */
        @JvmStatic
        var instance: LegalNoticeFragment? = null
    }

    /**
     * Created in onViewCreated; onDestroy calls detachView on it, which needs onViewCreated to
     * have run first.
     */
    private lateinit var presenter: LegalNoticePresenter
    private lateinit var rvParagraphs: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_legal_notice, container, false)
        view.findViewById<TextView>(R.id.backButton).setOnClickListener { onBack() }
        rvParagraphs = view.findViewById(R.id.rvParagraphs)
        rvParagraphs.layoutManager = LinearLayoutManager(view.context)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = view.context.applicationContext
        // The presenter gets the application context, not the fragment's, to read the asset file
        // with.
        val fileReader = AssetsFileReader("Belribex_LICENSE.txt", context)
        presenter = LegalNoticePresenter(fileReader)
        presenter.attachView(this)
        presenter.loadLegalNoticeText()
    }

    override fun onResume() {
        super.onResume()
        instance = this
    }

    override fun onPause() {
        instance = null
        super.onPause()
    }

    override fun onDestroy() {
        instance = null
        presenter.detachView()
        super.onDestroy()
    }

    fun onBack() {
        try {
            val fragmentManager = activity?.supportFragmentManager
            // Pops the back stack down to and including the entry named LEGAL_NOTICE; nothing
            // happens if the fragment has no activity, and any exception is only printed.
            fragmentManager?.popBackStackImmediate(FragmentsAvailable.LEGAL_NOTICE.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showLegalNoticeText(text: CharSequence) {
        // Each call builds a new adapter, replacing the previous list.
        val paragraphs = text.split(PARAGRAPHS_DELIMITER)
        rvParagraphs.adapter = ParagraphAdapter(paragraphs.toTypedArray<CharSequence>())
    }

    /**
     * A null error is ignored; otherwise it is only logged.
     */
    override fun showError(error: Throwable?) {
        if (error != null) {
            Log.e(TAG, "Error occurred", error)
        }
    }

    class ParagraphAdapter(private val paragraphs: Array<CharSequence>) : RecyclerView.Adapter<ViewHolder>() {

        override fun getItemCount(): Int {
            return paragraphs.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_legal_notice_paragraph, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.txtParagraph.text = paragraphs[position]
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The item layout's root must be a TextView, or this cast throws when a holder is created.
         */
        val txtParagraph = view as TextView
    }
}
