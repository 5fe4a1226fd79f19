/*
 * Lets Java callers register a file synchronously: runBlocking runs the Koin-resolved
 * FileServiceApi's suspending addFile and blocks the calling thread until it finishes.
 */
package com.belribex.network

import com.belribex.network.models.FsNewFileResult
import com.belribex.network.models.PbxResult
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

object FileServiceApiHelper : KoinComponent {
    @JvmStatic
    fun addFile(
        pbxBaseUrl: String,
        name: String,
        type: String,
        size: Long,
    ): PbxResult<FsNewFileResult> = runBlocking {
        // A new lazy is made on each call, and the factory binding builds a fresh API for this
        // pbxBaseUrl.
        val api by inject<FileServiceApi>(
            parameters = { parametersOf(pbxBaseUrl) }
        )
        api.addFile(name, type, size)
    }
}
