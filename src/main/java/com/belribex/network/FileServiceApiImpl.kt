/*
 * Implements the file service's add-file call over Ktor. It posts name, type and size as a
 * url-encoded form to a fixed endpoint, checks the response status and then deserializes the body
 * into the result type. A body that fails deserialization is rethrown as
 * UnexpectedResponseException carrying the raw response text.
 */
package com.belribex.network

import com.belribex.network.http.UnexpectedResponseException
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.models.FsNewFileResult
import com.belribex.network.models.PbxResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.parameters
import kotlinx.serialization.SerializationException

internal class FileServiceApiImpl(
    private val httpClient: HttpClient,
) : FileServiceApi {
    override suspend fun addFile(
        name: String,
        type: String,
        size: Long,
    ): PbxResult<FsNewFileResult> {
        val response = httpClient
            .submitForm(
                url = "https://files.service.example/api/v2/File/",
                formParameters = parameters {
                    append("name", name)
                    append("type", type)
                    // Size goes out as its decimal string, so 2048 is sent as "2048".
                    append("size", size.toString())
                },
            ).checkResponseStatusCode()
        return try {
            // Only serialization errors are wrapped here; any other exception passes through
            // unchanged.
            response.call.body()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }
}
