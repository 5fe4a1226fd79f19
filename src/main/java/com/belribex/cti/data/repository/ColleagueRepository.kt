/*
 * Looks up colleague records, by remote search or from local storage by jid or id, running every
 * call on ioDispatcher (Dispatchers.IO unless injected). List lookups run one async call per key,
 * await them all, keep input order and drop keys with no match, while the flow variant emits each
 * match as soon as its lookup finishes.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.source.colleague.ColleagueLocalDataSource
import com.belribex.cti.data.source.colleague.ColleagueRemoteDataSource
import com.belribex.cti.data.source.singlechat.SingleChatsLocalDataSource
import com.belribex.data.models.Jid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

class ColleagueRepository(
    private val colleagueRemoteDataSource: ColleagueRemoteDataSource = ColleagueRemoteDataSource,
    private val colleagueLocalDataSource: ColleagueLocalDataSource = ColleagueLocalDataSource,
    private val singleChatLocalDataSource: SingleChatsLocalDataSource = SingleChatsLocalDataSource,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    suspend fun performSearch(query: String): List<Colleague> {
        return withContext(ioDispatcher) {
            colleagueRemoteDataSource.searchColleagues(query)
        }
    }

    suspend fun loadRecentColleagueList(): List<Colleague> {
        return withContext(ioDispatcher) {
            // A recent chat whose jid has no stored colleague is dropped, so the result can be
            // shorter than the chat list.
            singleChatLocalDataSource.getRecentChats().map { async { colleagueLocalDataSource.getColleagueByJid(it.jid) } }.awaitAll().filterNotNull()
        }
    }

    suspend fun getColleagues(jids: List<Jid>): List<Colleague> {
        return withContext(ioDispatcher) {
            // With three jids where the second is unknown, the result holds the first and third
            // colleagues, in that order.
            jids.map { async { colleagueLocalDataSource.getColleagueByJid(it.bare) } }.awaitAll().filterNotNull()
        }
    }

    suspend fun getColleaguesFlow(jids: List<Jid>): Flow<Colleague> = channelFlow {
        // Each launch is a child of the channelFlow scope, so collection ends only after all
        // lookups finish, and items arrive in completion order.
        jids.forEach { jid ->
            launch {
                getColleague(jid)?.let { send(it) }
            }
        }
    }

    suspend fun getColleague(jid: Jid): Colleague? {
        return withContext(ioDispatcher) {
            colleagueLocalDataSource.getColleagueByJid(jid.bare)
        }
    }

    suspend fun getColleague(id: Long): Colleague? {
        return withContext(ioDispatcher) {
            colleagueLocalDataSource.getColleagueById(id)
        }
    }
}
