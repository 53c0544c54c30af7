/*
 * Holds the app-wide Kodein container, built on first use from the network, repository and view
 * model modules.
 */
package io.torbetia.scribeupsdk.di

import io.torbetia.scribeupsdk.di.modules.networkModule
import io.torbetia.scribeupsdk.di.modules.repositoryModule
import io.torbetia.scribeupsdk.di.modules.viewModelModule
import org.kodein.di.DI
import org.kodein.di.LazyDI

val kodein: LazyDI = DI.lazy {
    import(networkModule)
    import(repositoryModule)
    import(viewModelModule)
}
