/*
 * Shared base screen for contact details: it hosts a RecyclerView with a header row and hands
 * loading to a ContactDetailsPresenter, to which it attaches itself as the view. Subclasses supply
 * the name, avatar, extensions and the back-stack entries to pop, while the presenter calls back
 * into showPresence, startChat and showError. On view creation the presenter is built from the
 * colleagues data source before updateUI runs, because updateUI immediately feeds it extensions
 * and starts presence and colleague loading. The presenter is detached in onDestroy.
 */
package com.belribex.cti.ui.contactdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belribex.R
import com.belribex.cti.ChatActivity
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.data.chat.IChat
import com.belribex.cti.service.presence.ColleaguePresence
import com.belribex.cti.service.xmpp.sms.showSmsConversationError
import com.belribex.cti.ui.contactdetail.binder.Binder
import com.belribex.cti.util.updateStatus

import org.linphone.FragmentsAvailable
import org.linphone.LinphoneActivity

abstract class BaseContactDetailsFragment : Fragment(), ContactDetailsView {
    private lateinit var adapter: ContactDetailsAdapter
    private lateinit var header: View

    protected lateinit var presenter: ContactDetailsPresenter

    protected abstract fun getContactName(): String?

    override fun showProgress(show: Boolean) {
        super.showProgress(show)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.base_contact_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val colleaguesDataSource = ColleaguesDataSource.getInstance(view.context)!!
        presenter = ContactDetailsPresenter(colleaguesDataSource)
        presenter.attachView(this)
        view.findViewById<View>(R.id.backButton).setOnClickListener(this::onClick)
        updateUI(view)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * The list and header are rebuilt only when a view is present; with a null view the header
     * from an earlier initList call is reused, so the first call must have a view.
     */
    protected open fun updateUI(view: View? = this.view) {
        presenter.possibleExtensions = getPossibleExtensions()
        if (view != null) {
            initList(view)
            displayContactName()
        }
        // Runs after initList because the avatar and status views live in the header inflated
        // there.
        setAvatar(header.findViewById(R.id.contactPicture))
        // Display the presence as offline until it has been found
        LinphoneActivity.presenceOffline(header.findViewById(R.id.statusLed2))
        presenter.loadPresence()
        presenter.loadColleague()
    }

    protected fun updateAdapter(binders: List<Binder>) {
        adapter.clear()
        adapter.addAll(binders)
    }

    protected abstract fun getPossibleExtensions(): Array<String>

    protected abstract fun setAvatar(avatar: ImageView)

    protected fun sendEmail(email: String) {
        LinphoneActivity.instance().sendEmail(email)
    }

    protected fun openChat(colleague: Colleague) {
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().displayChat(colleague)
        }
    }

    /**
     * A null name is shown as empty text in both the toolbar title and the header.
     */
    protected fun displayContactName() {
        val theName = getContactName()
        val name = theName ?: ""
        view?.findViewById<TextView>(R.id.text_title)?.text = name
        header.findViewById<TextView>(R.id.contactName).text = name
    }

    private fun initList(root: View) {
        val recyclerView = root.findViewById<RecyclerView>(R.id.rvContactDetails)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Inflated against the RecyclerView for its layout params but not attached; the adapter
        // places it as the header row.
        header = LayoutInflater.from(root.context).inflate(
            R.layout.item_contact_details_header,
            recyclerView,
            false
        )

        adapter = ContactDetailsAdapter()
        adapter.addHeader(header)
        recyclerView.adapter = adapter
    }

    protected abstract fun getFragmentsAvailable(): Array<FragmentsAvailable>

    /**
     * Each available fragment tag is popped inclusively; a failure is printed and the loop
     * continues with the next tag.
     */
    private fun onClick(v: View) {
        if (v.id == R.id.backButton) {
            for (fragment in getFragmentsAvailable()) {
                try {
                    activity?.supportFragmentManager?.popBackStackImmediate(
                        fragment.toString(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun showContactName(contactName: String?) {

    }

    override fun showPresence(presence: ColleaguePresence) {
        header.findViewById<View>(R.id.statusContainer).visibility = View.VISIBLE
        val bg = header.findViewById<TextView>(R.id.statusBackground)
        val led = header.findViewById<TextView>(R.id.statusLed2)
        updateStatus(bg, led, presence, header.context, R.anim.incoming_large)
    }

    override fun startChat(chat: IChat) {
        ChatActivity.start(requireContext(), chat)
    }

    /**
     * Null errors are ignored, and nothing is shown once the fragment is detached and has no
     * context.
     */
    override fun showError(error: Throwable?) {
        if (error == null) {
            return
        }
        context?.let { context ->
            showSmsConversationError(context, error)
        }
    }
}
