/*
 * Exposes the PBX network calls to blocking, Java-friendly callers. Each public method resolves a
 * PbxApi bound to the given base URL through Koin and runs one of its suspend calls inside
 * runBlocking, so the calling thread waits until that call returns or throws. No state is kept
 * between calls: the base URL is passed every time, and the Koin lookup is repeated for every
 * request. Results and exceptions from PbxApi reach the caller unchanged.
 */
package com.belribex.network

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

import kotlinx.coroutines.runBlocking

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf

/**
 * Being a KoinComponent lets the private resolver call get without a container being passed in;
 * the object holds no fields of its own.
 */
object PbxApiHelper : KoinComponent {
    /**
     * JvmStatic makes these methods callable from Java as PbxApiHelper.loginByPassword(...)
     * instead of through INSTANCE, and the login response is returned with no handling here.
     */
    @JvmStatic
    fun loginByPassword(baseUrl: String, username: String, password: String): PbxLoginResponse =
        runBlocking { pbxApi(baseUrl).loginByPassword(username, password) }

    @JvmStatic
    fun loginBySecondFactor(baseUrl: String, secondFactor: String): PbxLoginResponse =
        runBlocking { pbxApi(baseUrl).loginBySecondFactor(secondFactor) }

    @JvmStatic
    fun loginByGoogle(baseUrl: String, email: String, idToken: String, accessToken: String): PbxLoginResponse =
        runBlocking { pbxApi(baseUrl).loginByGoogle(email, idToken, accessToken) }

    @JvmStatic
    fun loginByMicrosoft(baseUrl: String, email: String, idToken: String, accessToken: String): PbxLoginResponse =
        runBlocking { pbxApi(baseUrl).loginByMicrosoft(email, idToken, accessToken) }

    /**
     * The Throws declaration lets Java code catch InterruptedException, which runBlocking raises
     * if the waiting thread is interrupted; methods without it can still throw it, but Java does
     * not see it declared.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun logout(baseUrl: String): Unit =
        runBlocking { pbxApi(baseUrl).logout() }

    @JvmStatic
    fun fetchPersonalToken(baseUrl: String): PbxResult<PbxPersonalTokenResult> =
        runBlocking { pbxApi(baseUrl).fetchPersonalToken() }

    @JvmStatic
    fun getPbxConfig(baseUrl: String): PbxResult<PbxConfigResult> =
        runBlocking { pbxApi(baseUrl).getPbxConfig() }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun getPersonalSettings(baseUrl: String): PbxResult<PbxPersonalSettingsResult> =
        runBlocking { pbxApi(baseUrl).getPersonalSettings() }

    /**
     * settingsJson is forwarded as a raw string, with no parsing or validation before the call.
     */
    @JvmStatic
    fun updatePersonalSettings(baseUrl: String, settingsJson: String): Unit =
        runBlocking { pbxApi(baseUrl).updatePersonalSettings(settingsJson) }

    /**
     * message and until may be null and are passed on as null.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun updatePersonalPresence(baseUrl: String, status: PbxPersonalStatus, message: String?, until: String?): PbxResult<String> =
        runBlocking { pbxApi(baseUrl).updatePersonalPresence(status, message, until) }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun makeMobilityCall(baseUrl: String, number: String): PbxResult<String> =
        runBlocking { pbxApi(baseUrl).makeMobilityCall(number) }

    /**
     * The avatar bytes go to PbxApi as given, with no check on size or format here.
     */
    @JvmStatic
    fun uploadAvatar(baseUrl: String, data: ByteArray): Unit =
        runBlocking { pbxApi(baseUrl).uploadAvatar(data) }

    @JvmStatic
    fun ping(baseUrl: String): PbxResult<String> =
        runBlocking { pbxApi(baseUrl).ping() }

    /**
     * JvmOverloads gives Java one signature for each trailing default, so this method appears with
     * one to five parameters, and omitted arguments reach PbxApi as null.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(InterruptedException::class)
    fun fetchColleaguesJson(
        baseUrl: String,
        start: Int? = null,
        count: Int? = null,
        filters: Set<PbxColleagueFilter>? = null,
        search: PbxSearch<String>? = null,
    ): String = runBlocking { pbxApi(baseUrl).fetchColleaguesJson(start, count, filters, search) }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun fetchRosterJson(baseUrl: String): String = runBlocking { pbxApi(baseUrl).fetchRosterJson() }

    /**
     * Unlike fetchRosterJson, this variant requires explicit start and count, which are passed
     * through with no bounds check.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun fetchRosterEj15Json(baseUrl: String, start: Int, count: Int): String =
        runBlocking { pbxApi(baseUrl).fetchRosterEj15Json(start, count) }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun updatePersonalRoster(baseUrl: String, extensions: Set<String>): PbxResult<String> =
        runBlocking { pbxApi(baseUrl).updatePersonalRoster(extensions) }

    /**
     * useLegacyApi is only forwarded, and this helper does not branch on it.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun fetchCallHistoryJson(baseUrl: String, start: Int, count: Int, useLegacyApi: Boolean): String =
        runBlocking { pbxApi(baseUrl).fetchCallHistoryJson(start, count, useLegacyApi) }

    @JvmStatic
    fun updateCallHistoryItemArchivedState(baseUrl: String, id: String, archived: Boolean): PbxResult<PbxChangeCountResult> =
        runBlocking { pbxApi(baseUrl).updateCallHistoryItemArchivedState(id, archived) }

    @JvmStatic
    fun deleteCallHistoryItem(baseUrl: String, id: String): PbxResult<PbxDeleteCountResult> =
        runBlocking { pbxApi(baseUrl).deleteCallHistoryItem(id) }

    /**
     * With six defaulted parameters, Java sees seven overloads. To pass filters alone from Java,
     * the full seven-argument form is needed, with nulls for the other arguments.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(InterruptedException::class)
    fun fetchContactsJson(
        baseUrl: String,
        start: Int? = null,
        count: Int? = null,
        phoneBookId: String? = null,
        sort: PbxSort? = null,
        search: PbxSearch<String>? = null,
        filters: Set<PbxFilter>? = null,
    ): String = runBlocking { pbxApi(baseUrl).fetchContactsJson(start, count, phoneBookId, sort, search, filters) }

    @JvmStatic
    @JvmOverloads
    @Throws(InterruptedException::class)
    fun fetchPhonebooksJson(
        baseUrl: String,
        start: Int? = null,
        count: Int? = null,
        fields: Set<String>? = null,
        sort: PbxSort? = null,
        search: PbxSearch<String>? = null,
        filters: Set<PbxFilter>? = null,
    ): String = runBlocking { pbxApi(baseUrl).fetchPhonebooksJson(start, count, fields, sort, search, filters) }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun fetchVoiceMailsJson(baseUrl: String): String = runBlocking { pbxApi(baseUrl).fetchVoiceMailsJson() }

    /**
     * The id set is forwarded whole, so an empty set still results in one PbxApi call.
     */
    @JvmStatic
    fun markVoiceMailsAsRead(baseUrl: String, ids: Set<String>): Unit =
        runBlocking { pbxApi(baseUrl).markVoiceMailsAsRead(ids) }

    @JvmStatic
    fun deleteVoiceMails(baseUrl: String, ids: Set<String>): Unit =
        runBlocking { pbxApi(baseUrl).deleteVoiceMails(ids) }

    /**
     * Only the fileName string is forwarded, and no file is read here.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun sendFax(baseUrl: String, destNumber: String, fileName: String): PbxResult<PbxSendFaxResult> =
        runBlocking { pbxApi(baseUrl).sendFax(destNumber, fileName) }

    // Resolves a PbxApi instance bound to the given base URL.
    private fun pbxApi(baseUrl: String): PbxApi = get { parametersOf(baseUrl) }
}
