/*
 * Represents UI state as idle, a merchant login carrying its data, or an error.
 */
package io.torbetia.scribeupsdk.ui

import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginData

sealed interface UiState {
    object Idle : UiState
    data class MerchantLogin(val data: MerchantLoginData) : UiState
    /**
     * The cause defaults to null, so an error state can exist without an exception.
     */
    data class Error(val throwable: Throwable? = null) : UiState
}
