/*
 * Resolves the names of typing colleagues and builds the clipboard text for copied chat messages.
 * Names come from an in-memory colleague cache first. Extensions missing from it are fetched on
 * IO, both by a direct lookup and by a single-shot listener, and every delivery passes through
 * onTypingColleagueLoaded, which clears the listener and fills the cache. Copying first loads the
 * senders of incoming messages into the same cache, then formats one line per message. Results
 * reach the view only while one is attached.
 */
package com.belribex.cti.ui.chat

import android.text.Html
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.data.Message
import com.belribex.cti.ui.base.BasePresenter
import com.belribex.cti.util.asyncIO
import com.belribex.cti.util.concurrentIO
import com.belribex.cti.util.launchSilent
import java.text.SimpleDateFormat
import kotlinx.coroutines.Deferred
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences

class ChatPresenter(private val dataSource: ColleaguesDataSource) : BasePresenter<ChatView>() {

    /**
     * Keyed by extension. A present key marks a load in progress, so repeated requests for that
     * extension register no second listener or query.
     */
    private val typingColleagueListeners = mutableMapOf<String, ColleaguesDataSource.SingleShotColleagueListener>()
    /**
     * Searched linearly by extension or id. It only grows and is never evicted.
     */
    private val colleaguesCache = mutableSetOf<Colleague>()

    fun loadTypingColleagueNames(extension: String) = loadTypingColleagueNames(setOf(extension))

    /**
     * Cached names are shown at once even when others still need loading, so the view may receive
     * names in several batches. An empty set shows nothing.
     */
    fun loadTypingColleagueNames(extensions: Set<String>) {
        checkViewAttached()
        val preloadedExtToNameMap = mutableMapOf<String, String>()      // Contains colleagues' names that are already in the cache
        val notPreloadedExtensions = mutableSetOf<String>()
        extensions.forEach { extension ->
            val colleague = getCachedColleague(extension)
            colleague?.let { preloadedExtToNameMap[extension] = colleague.name }
                ?: notPreloadedExtensions.add(extension)
        }

        if (notPreloadedExtensions.isEmpty()) {
            onTypingColleagueNamesLoaded(preloadedExtToNameMap)
        } else {
            if (preloadedExtToNameMap.isNotEmpty()) onTypingColleagueNamesLoaded(preloadedExtToNameMap)
            loadTypingColleagueNamesAsync(notPreloadedExtensions)
        }
    }

    fun generateCopiedMessagesString(copiedMessages: Set<Message>) {
        launchSilent {
            var myColleagueName: String? = null
            LinphoneManager.getLc()?.let {
                val address = it.interpretUrl(LinphoneManager.getInstance().mDetails.extension)
                if (address != null) {
                    myColleagueName = LinphoneManager.getInstance().getRosterName(address.asStringUriOnly())
                }
            }
            // Fallback order: roster name for our own extension, then the account name if that is
            // null or empty, then the preferences username only if still null. An empty account
            // name is kept.
            if (myColleagueName.isNullOrEmpty()) {
                myColleagueName = LinphoneManager.getInstance()?.mDetails?.name
            }
            if (myColleagueName == null) {
                myColleagueName = LinphonePreferences.instance().usernameString
            }

            val copiedTextBuilder = StringBuilder()

            // Only incoming messages need a lookup; outgoing ones use myColleagueName.
            val usefulColIds = copiedMessages.filter { it.dir == Message.Direction.INCOMING }.map { it.colId }
            val loadedColleagues = concurrentIO {
                dataSource.getColleaguesSync(usefulColIds)
            }
            colleaguesCache.addAll(loadedColleagues)

            copiedMessages.forEach { message ->
                if (message.dir == Message.Direction.INCOMING && getCachedColleague(message.colId) == null) return@forEach
                if (copiedTextBuilder.isNotEmpty()) {
                    copiedTextBuilder.append("\r\n")
                }
                // The date string ends in a space, giving lines such as "[05/03/2021 14:07 Name]
                // text". Lines follow the iteration order of the set.
                val dateStr = "${SimpleDateFormat("dd/MM/yyyy HH:mm").format(message.`when`)} "
                if (message.dir == Message.Direction.INCOMING) {
                    val colleague = getCachedColleague(message.colId)
                    if (colleague != null) {
                        copiedTextBuilder.append("[").append(dateStr).append(colleague.name).append("] ")
                            .append(Html.fromHtml(Message.moduleChatFileLinkToStr(message.body)))
                    }
                } else {
                    copiedTextBuilder.append("[").append(dateStr).append(myColleagueName).append("] ")
                        .append(Html.fromHtml(Message.moduleChatFileLinkToStr(message.body)))
                }
            }

            // Lines are joined with CRLF, and any literal <br> remaining in the text also becomes
            // CRLF.
            val copiedText = copiedTextBuilder.toString().replace("<br>", "\r\n")
            onCopiedMessagesStringGenerated(copiedText)
        }
    }

    private fun loadTypingColleagueNamesAsync(extensions: Set<String>) {
        launchSilent {
            // Initiate data loading
            val typingColleagueDeferredList = ArrayList<Deferred<Colleague?>?>(extensions.size)
            extensions.forEach { extension ->
                val deferred = if (typingColleagueListeners.containsKey(extension)) {
                    null  // Ignore this extension since it is already being loaded
                } else {
                    val listener = ColleaguesDataSource.SingleShotColleagueListener { colleague -> onTypingColleagueLoaded(colleague) }
                    typingColleagueListeners[extension] = listener
                    dataSource.setSingleShotColleagueListener(extension, listener)
                    // The colleague may arrive from this lookup, from the listener, or from both.
                    // Each arrival runs onTypingColleagueLoaded.
                    asyncIO(ioFun = { dataSource.getColleague(extension, false) })
                }
                typingColleagueDeferredList.add(deferred)
            }

            // Await data loading
            typingColleagueDeferredList.forEach { deferred ->
                val colleague = deferred?.await()
                // A null result leaves the listener registered, so a later delivery can still show
                // the name.
                if (colleague != null) onTypingColleagueLoaded(colleague)
            }
        }
    }

    private fun getCachedColleague(extension: String): Colleague? {
        return colleaguesCache.find { colleague -> colleague.extension == extension }
    }

    private fun getCachedColleague(id: Long): Colleague? {
        return colleaguesCache.find { colleague -> colleague.id == id }
    }

    private fun onTypingColleagueLoaded(colleague: Colleague) {
        // Clearing the listener and map entry lets a later request for this extension start a
        // fresh load.
        dataSource.removeSingleShotColleagueListener(colleague.extension, typingColleagueListeners[colleague.extension])
        typingColleagueListeners.remove(colleague.extension)
        colleaguesCache.add(colleague)
        onTypingColleagueNameLoaded(colleague.name, colleague.extension)
    }

    /**
     * These helpers do nothing while no view is attached, so results produced then are dropped.
     */
    private fun onTypingColleagueNamesLoaded(extToNameMap: Map<String, String>) = view?.apply {
        extToNameMap.forEach { (extension, name) -> showTypingColleagueName(name, extension) }
    }

    private fun onTypingColleagueNameLoaded(name: String, extension: String) = view?.apply { showTypingColleagueName(name, extension) }

    private fun onCopiedMessagesStringGenerated(copiedText: String) = view?.apply { onCopiedMessagesStringGenerated(copiedText) }
}
