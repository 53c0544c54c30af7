/*
 * Kodein module that binds both view models as factories, each taking a SavedStateHandle and
 * resolving its other constructor arguments from the container by type.
 */
package io.torbetia.scribeupsdk.di.modules

import androidx.lifecycle.SavedStateHandle
import io.torbetia.scribeupsdk.ui.SubscriptionManagerViewModel
import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginViewModel
import org.kodein.di.DI
import org.kodein.di.bindFactory
import org.kodein.di.instance

val viewModelModule = DI.Module(name = "module.viewmodel") {
    // A factory binding builds a fresh view model on each retrieval instead of caching one.
    bindFactory { savedStateHandle: SavedStateHandle -> SubscriptionManagerViewModel(savedStateHandle, instance()) }

    bindFactory { savedStateHandle: SavedStateHandle ->
        MerchantLoginViewModel(savedStateHandle, instance(), instance(), instance())
    }
}
