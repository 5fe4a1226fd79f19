/*
 * Reads a whole text file from the app's assets and hands back its text as Success, or any failure
 * as Error, rather than throwing.
 */
package com.belribex.cti.data.source.filereader

import android.content.Context
import com.belribex.cti.data.source.Error
import com.belribex.cti.data.source.Result
import com.belribex.cti.data.source.Success
import java.io.BufferedReader
import java.io.InputStreamReader

class AssetsFileReader(
    private val pathToFile: String,
    private val context: Context
) : FileReader {

    /**
     * Catching Throwable turns a missing asset or a read failure into Error, and use closes the
     * reader on both paths.
     */
    override fun read(): Result<CharSequence> = try {
        val text = BufferedReader(InputStreamReader(context.assets.open(pathToFile))).use { it.readText() }
        Success(text)
    } catch (e: Throwable) {
        Error(e)
    }
}
