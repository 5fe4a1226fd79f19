/*
 * Holds a contact's number or email with a type string and a custom label. It travels between
 * components as a Parcelable and turns its type into a readable label for display.
 */
package org.linphone.compatibility

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.provider.ContactsContract

data class LocalContact(val numberOrEmail: String, val type: String, val customLabel: String) :
    Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalContact> = object : Parcelable.Creator<LocalContact> {
            override fun createFromParcel(parcel: Parcel) = LocalContact(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int): Array<LocalContact?> = arrayOfNulls(size)
        }
    }

    fun getTypeLabel(context: Context): String {
        // A non-numeric type falls back to 0, which is the platform's custom type, so customLabel
        // is shown; "2" yields the mobile label.
        val intType = runCatching { type.toInt() }.getOrElse { 0 }
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(
            context.resources,
            intType,
            customLabel
        ).toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in createFromParcel. Null strings would make its
     * non-null reads throw.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(numberOrEmail)
        dest.writeString(type)
        dest.writeString(customLabel)
    }
}
