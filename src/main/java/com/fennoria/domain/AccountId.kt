/*
 * Wraps a numeric account id as a value type that Android can pass in a Parcel, with -1 as the
 * default and a few fixed ids to test against. AccountIdWIN pairs it with an instance name through
 * withInstance.
 */
package com.fennoria.domain

import android.os.Parcel
import android.os.Parcelable

data class AccountId(val value: Long) : Parcelable {

    override fun toString() = value.toString()
    /**
     * Hashes the decimal text of the value; equal values always give equal text, so this stays
     * consistent with equals.
     */
    override fun hashCode(): Int = value.toString().hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AccountId

        if (value != other.value) return false

        return true
    }

    /**
     * True only for -1, the id that DEFAULT holds.
     */
    fun isDefaultAccountId(): Boolean {
        return value == DEFAULT_ID
    }

    fun isNotDefaultAccountId(): Boolean {
        return !isDefaultAccountId()
    }

    val isQuasatroOrFennoRiaAccount: Boolean
        get() = value == quasatroAccountId || value == fennoriaAccountId

    fun withInstance(instanceName: InstanceName): AccountIdWIN {
        return AccountIdWIN(this, instanceName)
    }

    val withTwitterInstance: AccountIdWIN
        get() = this.withInstance(InstanceName.twitter)

    /**
     * Writes only the value, which createFromParcel reads back with a single readLong, so both
     * sides must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        val DEFAULT = AccountId(-1L)
        const val DEFAULT_ID = -1L
        const val quasatroAccountId = 8379212L
        const val quasatro1982AccountId = 2536882327L
        const val fennoriaAccountId = 1565770556L

        @JvmField
        val CREATOR = object : Parcelable.Creator<AccountId> {
            override fun createFromParcel(parcel: Parcel): AccountId {
                return AccountId(parcel.readLong())
            }

            override fun newArray(size: Int): Array<AccountId?> {
                return arrayOfNulls(size)
            }
        }
    }
}
