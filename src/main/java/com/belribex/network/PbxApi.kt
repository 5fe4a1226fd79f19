/*
 * Declares the suspend calls a PBX client makes against its server: sign-in by password, Google,
 * Microsoft or a second factor, personal settings and presence, directory and history queries,
 * voicemail handling, call history edits, mobility calls and fax sending. Directory, roster, call
 * history and personal voicemail reads return raw JSON strings for the caller to decode. Most
 * other calls wrap their answer in a typed PbxResult, and some return Unit. Voicemail download
 * alone is not a suspend function; it reports progress through a Flow of DownloadState.
 */
package com.belribex.network

import com.belribex.network.models.DownloadState
import com.belribex.network.models.ListResult
import com.belribex.network.models.PbxChangeCountResult
import com.belribex.network.models.PbxColleagueFilter
import com.belribex.network.models.PbxConfigResult
import com.belribex.network.models.PbxDeleteCountResult
import com.belribex.network.models.PbxFilter
import com.belribex.network.models.PbxLoginResponse
import com.belribex.network.models.PbxPersonalSettingsResult
import com.belribex.network.models.PbxPersonalStatus
import com.belribex.network.models.PbxPersonalTokenResult
import com.belribex.network.models.PbxResult
import com.belribex.network.models.PbxSearch
import com.belribex.network.models.PbxSendFaxResult
import com.belribex.network.models.PbxSort
import com.belribex.network.models.PbxVoiceMail

import java.io.File

import kotlinx.coroutines.flow.Flow

interface PbxApi {
    suspend fun ping(): PbxResult<String>
    suspend fun logout()

    suspend fun loginByPassword(username: String, password: String): PbxLoginResponse
    suspend fun loginByGoogle(email: String, idToken: String, accessToken: String): PbxLoginResponse
    suspend fun loginByMicrosoft(email: String, idToken: String, accessToken: String): PbxLoginResponse
    suspend fun loginBySecondFactor(secondFactor: String): PbxLoginResponse

    /**
     * Defaults to auth.belribex.com; pass another service name to request a token for that service.
     */
    suspend fun fetchPersonalToken(service: String = "auth.belribex.com"): PbxResult<PbxPersonalTokenResult>

    suspend fun getPersonalSettings(): PbxResult<PbxPersonalSettingsResult>
    suspend fun updatePersonalSettings(json: String)
    suspend fun uploadAvatar(data: ByteArray)

    /**
     * Every paging, sorting, search and filter argument defaults to null, so a caller passes only
     * the ones it needs; the result is the unparsed JSON body.
     */
    suspend fun fetchPhonebooksJson(
        start: Int? = null,
        count: Int? = null,
        fields: Set<String>? = null,
        sort: PbxSort? = null,
        search: PbxSearch<String>? = null,
        filters: Set<PbxFilter>? = null
    ): String

    suspend fun fetchContactsJson(
        start: Int? = null,
        count: Int? = null,
        phoneBookId: String? = null,
        sort: PbxSort? = null,
        search: PbxSearch<String>? = null,
        filters: Set<PbxFilter>? = null
    ): String

    /**
     * Takes a PbxColleagueFilter set rather than the PbxFilter set used by the phonebook and
     * contact queries.
     */
    suspend fun fetchColleaguesJson(
        start: Int? = null,
        count: Int? = null,
        filters: Set<PbxColleagueFilter>? = null,
        search: PbxSearch<String>? = null
    ): String

    suspend fun fetchRosterJson(): String
    /**
     * Unlike fetchRosterJson, this variant needs explicit start and count values for paging.
     */
    suspend fun fetchRosterEj15Json(start: Int, count: Int): String

    /**
     * The useLegacyApi flag is passed straight to the implementation, and the result is returned
     * as raw JSON.
     */
    suspend fun fetchCallHistoryJson(
        start: Int,
        count: Int,
        useLegacyApi: Boolean
    ): String

    suspend fun fetchVoiceMailsJson(): String

    suspend fun markVoiceMailsAsRead(ids: Set<String>)

    suspend fun deleteVoiceMails(ids: Set<String>)

    /**
     * The call-group voicemail calls are scoped to an extension, and this read returns a parsed
     * list rather than the JSON string that fetchVoiceMailsJson returns.
     */
    suspend fun fetchCallGroupsVoiceMails(extension: String): PbxResult<ListResult<PbxVoiceMail>>

    suspend fun markCallGroupsVoiceMailsAsRead(
        extension: String,
        ids: Set<String>,
    )

    suspend fun deleteCallGroupsVoiceMails(
        extension: String,
        ids: Set<String>,
    )

    suspend fun getPbxConfig(): PbxResult<PbxConfigResult>

    suspend fun makeMobilityCall(number: String): PbxResult<String>

    /**
     * Only status is required, because message and until default to null.
     */
    suspend fun updatePersonalPresence(
        status: PbxPersonalStatus,
        message: String? = null,
        until: String? = null,
    ): PbxResult<String>

    suspend fun updatePersonalLocation(
        latitude: Double,
        longitude: Double,
        address: String,
    ): PbxResult<String>

    suspend fun updatePersonalRoster(extensions: Set<String>): PbxResult<String>

    suspend fun deleteCallHistoryItem(id: String): PbxResult<PbxDeleteCountResult>

    suspend fun updateCallHistoryItemArchivedState(
        id: String,
        archived: Boolean,
    ): PbxResult<PbxChangeCountResult>

    suspend fun sendFax(
        destNumber: String,
        fileName: String,
    ): PbxResult<PbxSendFaxResult>

    /**
     * Has no suspend modifier, so it can be called from anywhere, and progress and the outcome
     * arrive as DownloadState values on the returned Flow.
     */
    fun downloadVoiceMail(
        path: String,
        destFile: File
    ): Flow<DownloadState>
}
