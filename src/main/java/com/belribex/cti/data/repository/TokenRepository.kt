/*
 * Obtains file-sharing access and resource tokens, using cached values from the local data source
 * before calling the remote one. A full login goes from PBX credentials to a PBX token, then an
 * auth token pair, then a service token, and finally a file-sharing access pair. Each token pair
 * the remote source returns is saved locally before it is used. The public methods wrap suspend
 * helpers in runBlocking, so they block the calling thread until the chain finishes.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.AccessRefreshToken
import com.belribex.cti.data.PbxCredentials
import com.belribex.cti.data.source.token.LocalTokenDataSource
import com.belribex.cti.data.source.token.TokenRemoteDataSource
import kotlinx.coroutines.runBlocking

internal class TokenRepository @JvmOverloads constructor(
    private val localDataSource: LocalTokenDataSource = LocalTokenDataSource,
    private val remoteDataSource: TokenRemoteDataSource = TokenRemoteDataSource,
) {

    /**
     * Получаем существующий токен или запрашиваем новый.
     */
    fun getFileSharingResourceTokenSync(
        pbxCredentials: PbxCredentials,
        requestNew: Boolean = false,
    ): String? = runBlocking {
        // When requestNew is true the cache is skipped and a resource token is fetched from the
        // remote source.
        if (requestNew) {
            getFileSharingNewResourceToken(pbxCredentials)
        } else {
            var token: String? = null
            // A cached resource token is returned only while it is unexpired; an expired or absent
            // one leads to a remote fetch.
            localDataSource.fsResourceToken?.let {
                if (!it.isExpired()) {
                    token = it.token
                }
            }
            if (token == null) {
                token = getFileSharingNewResourceToken(pbxCredentials)
            }
            token
        }
    }

    /**
     * Получаем существующий токен или запрашиваем новый.<p></p>
     * requestNewToken - установить true если есть причина полагать что существующий токен это не подходит (например, устарел)<p></p>
     */
    @JvmOverloads
    fun getFileSharingAccessTokenSync(
        pbxCredentials: PbxCredentials,
        requestNewToken: Boolean = false,
    ): String? = runBlocking {
        if (requestNewToken) {
            getFileSharingNewAccessToken(pbxCredentials)
        } else {
            var token: String? = null
            // If the cached access token has expired but its refresh token has not, the refresh
            // token is exchanged for a new pair, which is then saved.
            localDataSource.fsAccessToken?.let {
                if (!it.isAccessTokenExpired) {
                    token = it.accessToken
                } else if (!it.isRefreshTokenExpired) {
                    token = getFileSharingAccessToken(it.refreshToken)?.accessToken
                }
            }
            if (token == null) {
                // The next fallback derives a file-sharing token from the cached auth pair.
                localDataSource.authAccessToken?.let {
                    token = getFileSharingAccessToken(it)
                }
            }
            // The last resort is a full login with the credentials.
            if (token == null) {
                token = getFileSharingNewAccessToken(pbxCredentials)
            }
            token
        }
    }

    private suspend fun getFileSharingNewResourceToken(pbxCredentials: PbxCredentials): String? =
        getFileSharingAccessTokenSync(pbxCredentials)?.let {
            val resourceToken = remoteDataSource.getFileSharingResourceToken(it)
            resourceToken?.let {
                localDataSource.saveFSResourceToken(it)
            }
            resourceToken?.token
        }

    /**
     * Service tokens and refresh tokens both go through this one remote exchange.
     */
    private suspend fun getFileSharingAccessToken(
        serviceAuthOrRefreshToken: String,
    ): AccessRefreshToken? = remoteDataSource.getFileSharingAccessToken(
        serviceAuthOrRefreshToken
    )?.also {
        localDataSource.saveFSAccessToken(it)
    }

    /**
     * If the auth access token is valid it is used directly; otherwise the auth pair is refreshed
     * first. Null means both tokens have expired, and the caller then logs in with credentials.
     */
    private suspend fun getFileSharingAccessToken(
        authToken: AccessRefreshToken,
    ): String? = if (!authToken.isAccessTokenExpired) {
        getFSAccessToken(authToken.accessToken)?.accessToken
    } else if (!authToken.isRefreshTokenExpired) {
        getAuthAccessToken(authToken.refreshToken)?.let {
            getFSAccessToken(it.accessToken)?.accessToken
        }
    } else {
        null
    }

    /**
     * Credentials are exchanged for a PBX token, which is then exchanged for an auth pair that is
     * saved.
     */
    private suspend fun getAuthAccessToken(
        pbxCredentials: PbxCredentials,
    ): AccessRefreshToken? = remoteDataSource.getPbxToken(pbxCredentials)?.let {
        getAuthAccessToken(it)
    }

    private suspend fun getAuthAccessToken(
        pbxOrRefreshToken: String,
    ): AccessRefreshToken? = remoteDataSource.getAuthAccessToken(pbxOrRefreshToken)?.also {
        localDataSource.saveAuthAccessToken(it)
    }

    /**
     * The auth access token yields a service token, which is exchanged for a file-sharing pair.
     */
    private suspend fun getFSAccessToken(
        authAccessToken: String,
    ): AccessRefreshToken? = remoteDataSource.getFileSharingServiceToken(authAccessToken)?.let {
        getFileSharingAccessToken(it)
    }

    /**
     * The whole chain runs without reading any cache.
     */
    private suspend fun getFileSharingNewAccessToken(
        pbxCredentials: PbxCredentials,
    ): String? = getAuthAccessToken(pbxCredentials)?.let {
        getFSAccessToken(it.accessToken)?.accessToken
    }
}
