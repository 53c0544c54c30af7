package io.torbetia.scribeupsdk.data.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The error a host receives in onExit; passed between screens as the Parcelable extra "error".
 */
@Parcelize
data class SubscriptionManagerError(
    val code: Int,
    val message: String
) : Parcelable
