/*
 * Carries four optional title and description strings for a service as a Parcelable, so they can
 * travel inside an Intent or Bundle. Each field is written and read as a nullable string in one
 * fixed order.
 */
package com.draratia.data

import android.os.Parcel
import android.os.Parcelable

data class ServiceParams(
    val noActionTitle: String?,
    val actionTitle: String?,
    val noActionDescription: String?,
    val actionDescription: String?,
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel wrote them; reordering either side would swap
     * values between fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(noActionTitle)
        parcel.writeString(actionTitle)
        parcel.writeString(noActionDescription)
        parcel.writeString(actionDescription)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServiceParams> {
        override fun createFromParcel(parcel: Parcel): ServiceParams {
            return ServiceParams(parcel)
        }

        override fun newArray(size: Int): Array<ServiceParams?> {
            return arrayOfNulls(size)
        }
    }
}
