/*
 * Provides lazy ViewModel delegates for activities and fragments that build the VM from a Kodein
 * factory binding, optionally tagged, which takes a SavedStateHandle. Each wraps ViewModelLazy.
 * The host's viewModelStore holds the instance, and an AbstractSavedStateViewModelFactory fills
 * the handle from intent extras or fragment arguments. Lookup uses the package-level kodein
 * container, not the host's own DI, and happens only on first access of the Lazy.
 */
package io.torbetia.scribeupsdk.di

import androidx.activity.ComponentActivity
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import org.kodein.di.DIAware
import org.kodein.di.direct
import org.kodein.type.generic

// Resolves VM from Kodein through a factory that takes the SavedStateHandle.
@MainThread
inline fun <A, reified VM : ViewModel> A.viewModelWithSavedStateHandle(
    tag: Any? = null,
): Lazy<VM> where A : ComponentActivity, A : DIAware =
    ViewModelLazy(
        viewModelClass = VM::class,
        storeProducer = { this.viewModelStore },
        factoryProducer = {
            object : AbstractSavedStateViewModelFactory(this, this.intent.extras) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle,
                ): T {
                    // Fetches the SavedStateHandle-to-VM factory registered under tag; a missing
                    // binding throws here, on first use.
                    val factory: (SavedStateHandle) -> VM =
                        kodein.direct.Factory(generic<SavedStateHandle>(), generic<VM>(), tag)
                    // The unchecked cast holds because ViewModelLazy requests only VM::class.
                    return factory(handle) as T
                }
            }
        }
    ) as Lazy<VM>


/**
 * Same as the activity version, but the handle's defaults come from arguments, which may be null.
 */
@MainThread
inline fun <F, reified VM : ViewModel> F.viewModelWithSavedStateHandle(
    tag: Any? = null,
): Lazy<VM> where F : Fragment, F : DIAware =
    ViewModelLazy(
        viewModelClass = VM::class,
        storeProducer = { this.viewModelStore },
        factoryProducer = {
            object : AbstractSavedStateViewModelFactory(this, this.arguments) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle,
                ): T {
                    val factory: (SavedStateHandle) -> VM =
                        kodein.direct.Factory(generic<SavedStateHandle>(), generic<VM>(), tag)
                    return factory(handle) as T
                }
            }
        }
    ) as Lazy<VM>
