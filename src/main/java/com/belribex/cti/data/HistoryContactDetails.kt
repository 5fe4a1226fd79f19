/*
 * Parcelable contact details for call history: a SIP URI, an organization and CallLogInfo entries,
 * plus displayName and pictureUri, which start empty and are set after construction. The parcel
 * holds the three constructor fields first, then displayName and pictureUri, and the reading
 * constructor must follow that exact order.
 */
package com.belribex.cti.data

import android.os.Parcel
import android.os.Parcelable

class HistoryContactDetails : Parcelable {

    var displayName: String = ""
    val sipUri: String
    val organization: String
    val callLogs: Array<CallLogInfo>
    var pictureUri = ""

    constructor(
        sipUri: String,
        organization: String,
        callLogs: Array<CallLogInfo>
    ) {
        this.sipUri = sipUri
        this.organization = organization
        this.callLogs = callLogs
    }


    constructor(parcel: Parcel) {
        sipUri = parcel.readString()!!
        organization = parcel.readString()!!
        // CallLogInfo's companion CREATOR rebuilds each element, matching writeTypedArray in
        // writeToParcel.
        callLogs = parcel.createTypedArray(CallLogInfo)!!
        // writeToParcel writes these from non-null String properties, so the !! fails only on a
        // parcel that was not written by this class.
        displayName = parcel.readString()!!
        pictureUri = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sipUri)
        parcel.writeString(organization)
        parcel.writeTypedArray(callLogs, flags)
        parcel.writeString(displayName)
        parcel.writeString(pictureUri)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "HistoryContactDetails(sipUri='$sipUri', organization='$organization', callLogs=${callLogs.contentToString()}, displayName='$displayName', pictureUri='$pictureUri')"
    }

    companion object CREATOR : Parcelable.Creator<HistoryContactDetails> {
        override fun createFromParcel(parcel: Parcel): HistoryContactDetails {
            return HistoryContactDetails(parcel)
        }

        override fun newArray(size: Int): Array<HistoryContactDetails?> {
            return arrayOfNulls(size)
        }
    }
}
