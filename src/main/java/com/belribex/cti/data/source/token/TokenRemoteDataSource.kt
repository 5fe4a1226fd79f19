/*
 * Fetches a chain of tokens: PBX login, auth access, a file-sharing service token from the auth
 * API, then file-sharing access and resource tokens. Each step sends the previous token as a
 * Bearer credential. Apart from PBX login, every failure is printed and turned into null, so
 * callers must check each result before the next step.
 */
package com.belribex.cti.data.source.token

import com.belribex.cti.data.AccessRefreshToken
import com.belribex.cti.data.PbxCredentials
import com.belribex.cti.data.ResourceToken
import com.belribex.cti.data.remote.belribex.AuthAPI
import com.belribex.cti.data.remote.belribex.FileSharingServiceAPI
import com.belribex.cti.data.remote.belribex.RetrofitsManager
import com.belribex.cti.data.remote.belribex.ServiceTokenResponse
import com.belribex.cti.data.remote.belribex.pbxLogin

object TokenRemoteDataSource {

    private val authAPI: AuthAPI = RetrofitsManager.authApi
    private val fsServiceAPI: FileSharingServiceAPI = RetrofitsManager.fileSharingServiceApi

    /**
     * Not suspending and with no catch, so any exception from pbxLogin reaches the caller.
     */
    fun getPbxToken(pbxCredentials: PbxCredentials): String {
        return pbxLogin(pbxCredentials)
    }

    suspend fun getAuthAccessToken(pbxOrRefreshToken: String): AccessRefreshToken? {
        return try {
            // dateMillis is stamped with the local time of receipt, which lets callers judge the
            // token's age.
            authAPI.getAccessToken("Bearer $pbxOrRefreshToken").result.apply {
                dateMillis = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun getFileSharingServiceToken(authAccessToken: String): String? {
        // Asks for the "fs" service token. A failed call or a null result gives null.
        return getServiceToken(authAccessToken, "fs")?.result?.token
    }

    suspend fun getFileSharingAccessToken(serviceAuthOrRefreshToken: String): AccessRefreshToken? {
        return try {
            fsServiceAPI.getAccessToken("Bearer $serviceAuthOrRefreshToken").result.apply {
                dateMillis = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun getFileSharingResourceToken(fsAccessToken: String): ResourceToken? {
        return try {
            // Unlike the access tokens, the resource token gets no timestamp.
            fsServiceAPI.getResourceToken("Bearer $fsAccessToken").result
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Passes the subdomain and the Bearer auth token to the auth API, and returns null on any
     * exception.
     */
    private suspend fun getServiceToken(authAccessToken: String, serviceSubdomain: String): ServiceTokenResponse? {
        return try {
            authAPI.getServiceAccessToken(serviceSubdomain, "Bearer $authAccessToken")
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
