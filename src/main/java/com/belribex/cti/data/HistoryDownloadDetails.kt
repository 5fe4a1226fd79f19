/*
 * Collects what can be downloaded for one call log entry: recording paths for calls, or a fax path
 * and failure text for faxes. from fills the fields according to the log's type. The Parcel
 * constructor and writeToParcel carry the same five fields in one fixed order, so CREATOR can
 * rebuild an equal instance from a Parcel.
 */
package com.belribex.cti.data

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import com.belribex.R
import org.linphone.SyntheticCallLog

/**
 * Provides information for downloading recording/fax by type for selected call log.
 */
class HistoryDownloadDetails private constructor(
    /** File path of the recording or fax, empty if there is none. */
    val path: String,
    /** Contains string resource id of the download text. */
    @StringRes val downloadTextId: Int,
    /** True if error occurred. */
    val isDataError: Boolean,
    /** Contains error message in case of error, otherwise empty. */
    val errorMessage: String,
    /** Contains list of recorded file paths for selected call log. */
    val recordsPaths: List<Array<String>>
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. The !! relies on both
     * strings having been written from non-null properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        readRecordsPathsFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(path)
            writeInt(downloadTextId)
            writeByte(if (isDataError) 1 else 0)
            writeString(errorMessage)
            writeRecordsPathsToParcel(recordsPaths, parcel = parcel)
        }
    }

    override fun describeContents(): Int = 0

    override fun toString(): String {
        return "HistoryDownloadDetails(path='$path', isDataError=$isDataError, errorMessage='$errorMessage', recordsPaths=$recordsPaths)"
    }

    /**
     * @return true if set [path], [recordsPaths], [errorMessage].
     */
    fun hasDetails(): Boolean = path.isNotEmpty() || recordsPaths.isNotEmpty() || errorMessage.isNotEmpty()

    companion object CREATOR : Parcelable.Creator<HistoryDownloadDetails> {
        override fun createFromParcel(parcel: Parcel): HistoryDownloadDetails =
            HistoryDownloadDetails(parcel)

        override fun newArray(size: Int): Array<HistoryDownloadDetails?> = arrayOfNulls(size)

        @Suppress("SameParameterValue")
        private fun readRecordsPathsFromParcel(parcel: Parcel): MutableList<Array<String>> =
            mutableListOf<Array<String>>().apply {
                // Each entry was written as its length followed by the string array. That length
                // sizes the array that readStringArray then fills in place.
                repeat(parcel.readInt()) {
                    val arraySize = parcel.readInt()
                    add(Array(arraySize) { "" }.also { parcel.readStringArray(it) })
                }
            }


        private fun writeRecordsPathsToParcel(recordsPaths: List<Array<String>>, parcel: Parcel) =
            with(parcel) {
                // The count goes first so the reader knows how many arrays follow; an empty list
                // writes just 0.
                writeInt(recordsPaths.size)
                if (recordsPaths.isNotEmpty()) {
                    recordsPaths.forEach { writeInt(it.size); writeStringArray(it) }
                }
            }

        // Picks fields by log type. "call" yields the record path and record list, and "fax"
        // yields the fax path and error text. Any other type yields empty details with the
        // recording label, so hasDetails returns false.
        fun from(log: SyntheticCallLog, ctx: Context): HistoryDownloadDetails {
            var errorMessage: String = ""
            var completePath: String = ""
            var isDataError: Boolean = false
            var completePaths: List<Array<String>> = mutableListOf()
            var downloadTextId: Int = R.string.download_recording
            if ("call" == log.type) {
                completePath = log.recordPath ?: ""
                completePaths = log.getRecordsPath(ctx) ?: mutableListOf()
                isDataError = false
            } else if ("fax" == log.type) {
                isDataError = log.isFaxDataError
                if (isDataError) {
                    // Outgoing failures show only the fixed text, while incoming ones append the
                    // log's error string after a space.
                    errorMessage = if (log.isOutgoingfax) {
                        ctx.getString(R.string.fax_failed_out)
                    } else {
                        ctx.getString(R.string.fax_failed_in) + " " + log.errorString
                    }
                }
                val faxFile = log.faxFile
                // The fax path is used only when a fax file name is present; otherwise path stays
                // empty.
                if (faxFile != null && faxFile.isNotEmpty()) {
                    completePath = log.faxPath
                }
                downloadTextId = R.string.download_fax
            }
            return HistoryDownloadDetails(completePath, downloadTextId, isDataError, errorMessage, completePaths)
        }
    }
}
