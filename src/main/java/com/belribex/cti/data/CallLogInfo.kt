/*
 * Parcelable record of one call log entry: a status plus time and date strings. writeToParcel and
 * the Parcel constructor must use the same field order, with the status first, stored as its enum
 * name.
 */
package com.belribex.cti.data

import android.os.Parcel
import android.os.Parcelable

class CallLogInfo(
    val callStatus: CallStatus,
    val callTime: String,
    val callDate: String
) : Parcelable {

    /**
     * valueOf throws IllegalArgumentException when the stored name is not OUTGOING, INCOMING or
     * MISSED, and each !! fails on a missing string.
     */
    constructor(parcel: Parcel) : this(
        CallStatus.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(callStatus.name)
        parcel.writeString(callTime)
        parcel.writeString(callDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "CallLogInfo(callStatus=$callStatus, callTime='$callTime', callDate='$callDate')"
    }

    companion object CREATOR : Parcelable.Creator<CallLogInfo> {
        override fun createFromParcel(parcel: Parcel): CallLogInfo {
            return CallLogInfo(parcel)
        }

        override fun newArray(size: Int): Array<CallLogInfo?> {
            return arrayOfNulls(size)
        }
    }

    enum class CallStatus {
        OUTGOING, INCOMING, MISSED
    }

}
