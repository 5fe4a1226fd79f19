/*
 * Declares a suspending addFile call that takes a name, type and size and returns
 * PbxResult<FsNewFileResult>.
 */
package com.belribex.network

import com.belribex.network.models.FsNewFileResult
import com.belribex.network.models.PbxResult

interface FileServiceApi {

  suspend fun addFile(name: String, type: String, size: Long): PbxResult<FsNewFileResult>
}
