/*
 * Removes single and group chats on the IO dispatcher, merging the requested Jids with those each
 * local source reports as still to remove. Each kind is recorded as removed and dropped locally
 * before any remote call. Only the Jids the remote source returns are cleared from the local
 * removed record.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.source.chat.ChatsLocalDataSource
import com.belribex.cti.data.source.chat.ChatsRemoteDataSource
import com.belribex.cti.data.source.groupchat.GroupChatsLocalDataSource
import com.belribex.cti.data.source.groupchat.GroupChatsRemoteDataSource
import com.belribex.cti.data.source.singlechat.SingleChatsLocalDataSource
import com.belribex.cti.data.source.singlechat.SingleChatsRemoteDataSource
import com.belribex.data.models.Jid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatsRepository(
	private val singleChatsLocalDataSource: ChatsLocalDataSource = SingleChatsLocalDataSource,
	private val singleChatsRemoteDataSource: ChatsRemoteDataSource = SingleChatsRemoteDataSource,
	private val groupChatsLocalDataSource: ChatsLocalDataSource = GroupChatsLocalDataSource,
	private val groupChatsRemoteDataSource: ChatsRemoteDataSource = GroupChatsRemoteDataSource,
	private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

	/**
	 * With empty inputs and nothing pending, no save, remove or remote call is made.
	 */
	suspend fun removeChats(singleChatJids: Set<Jid>, groupChatJids: Set<Jid>) = withContext(ioDispatcher) {
		val allSingleChatsToRemove = singleChatJids.toMutableSet()
		val allGroupChatsToRemove = groupChatJids.toMutableSet()

		// Pending Jids merge into the Set, so duplicates collapse: passing {a} with pending {a,b}
		// gives {a,b}.
		val retainSingleChatsToRemove = singleChatsLocalDataSource.getChatJidsToRemove()
		allSingleChatsToRemove.addAll(retainSingleChatsToRemove)

		val retainGroupChatsToRemove = groupChatsLocalDataSource.getChatJidsToRemove()
		allGroupChatsToRemove.addAll(retainGroupChatsToRemove)

		// Local copy
		if (allSingleChatsToRemove.isNotEmpty()) {
			// The Jids are recorded before the local delete, so the record exists before the
			// remote step runs.
			singleChatsLocalDataSource.saveRemovedChatJids(allSingleChatsToRemove)
			singleChatsLocalDataSource.removeChats(allSingleChatsToRemove)
		}
		if (allGroupChatsToRemove.isNotEmpty()) {
			groupChatsLocalDataSource.saveRemovedChatJids(allGroupChatsToRemove)
			groupChatsLocalDataSource.removeChats(allGroupChatsToRemove)
		}

		// Remote removals run after all local work, group chats before single chats.
		if (allGroupChatsToRemove.isNotEmpty()) {
			val removedGroupChatJids = groupChatsRemoteDataSource.removeChats(allGroupChatsToRemove)
			groupChatsLocalDataSource.removeRemovedChatJids(removedGroupChatJids)
		}
		if (allSingleChatsToRemove.isNotEmpty()) {
			val removedSingleChatJids = singleChatsRemoteDataSource.removeChats(allSingleChatsToRemove)
			singleChatsLocalDataSource.removeRemovedChatJids(removedSingleChatJids)
		}
	}

}
