/*
 * Runs group chat operations on an IO dispatcher and hands most of them straight to the remote
 * source. A chat created successfully is also saved to the local source. Creation outcomes can
 * also be observed as a stream from the remote source. Member lookup runs three remote queries at
 * once and merges them into one set.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.chat.GroupChat
import com.belribex.cti.data.chat.Member
import com.belribex.cti.data.source.Result
import com.belribex.cti.data.source.Success
import com.belribex.cti.data.source.groupchat.GroupChatsLocalDataSource
import com.belribex.cti.data.source.groupchat.GroupChatsRemoteDataSource
import com.belribex.cti.data.source.params.chat.CreateGroupChatParam
import com.belribex.cti.data.source.params.chat.EditGroupChatParam
import com.belribex.cti.data.source.params.chat.GroupChatsRequestParam
import com.belribex.cti.data.source.response.GroupChatsResponse
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class GroupChatRepository(
        private val groupChatsLocalDataSource: GroupChatsLocalDataSource = GroupChatsLocalDataSource,
        private val groupChatsRemoteDataSource: GroupChatsRemoteDataSource = GroupChatsRemoteDataSource,
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    fun observeGroupChatCreationResult(): Observable<Result<GroupChat>> {
        return groupChatsRemoteDataSource.observeGroupChatCreationResult()
    }

    /**
     * Returns nothing, so a non-Success result is neither saved locally nor reported to the
     * caller.
     */
    suspend fun createGroupChat(param: CreateGroupChatParam) {
        return withContext(ioDispatcher) {
            val result = groupChatsRemoteDataSource.createGroupChat(param)
            if(result is Success) {
                groupChatsLocalDataSource.saveChat(result.data)
            }
        }
    }

    /**
     * Passes the remote result through unchanged, and nothing is written locally.
     */
    suspend fun editGroupChat(param: EditGroupChatParam): Result<Unit> {
        return withContext(ioDispatcher) {
            groupChatsRemoteDataSource.editGroupChat(param)
        }
    }

    suspend fun getAllMembers(jid: String): Result<Set<Member>> {
        return withContext(ioDispatcher) {
            // All three loads start at once inside the withContext scope, and awaitAll suspends
            // until every one finishes.
            val deferList = listOf(
                async { groupChatsRemoteDataSource.loadGroupChatMembers(jid) },
                async { groupChatsRemoteDataSource.loadGroupChatAdmins(jid) },
                async { groupChatsRemoteDataSource.loadGroupChatOwners(jid) }
            )
            // Always returns Success, so if all three loads fail the caller gets an empty set. The
            // set keeps the order members, then admins, then owners, and it drops a Member equal
            // to one already added.
            Success(LinkedHashSet<Member>().also {
                deferList.awaitAll().forEach { result ->
                    if(result is Success) {
                        it.addAll(result.data)
                    }
                }
            })
        }
    }

    suspend fun loadGroupChats(param: GroupChatsRequestParam): Result<GroupChatsResponse> {
        return withContext(ioDispatcher) {
            groupChatsRemoteDataSource.loadGroupChats(param)
        }
    }
}
