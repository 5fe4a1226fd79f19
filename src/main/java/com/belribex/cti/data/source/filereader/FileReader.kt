/*
 * A source that yields its whole contents at once, as a Result.
 */
package com.belribex.cti.data.source.filereader

import com.belribex.cti.data.source.Result

interface FileReader {
    fun read(): Result<CharSequence>
}
