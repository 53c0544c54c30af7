package io.torbetia.scribeupsdk.ui

import android.content.Intent
import android.widget.Toast
import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginActivity

/**
 * Acts on the portal view model's events for its fragment.
 */
class EventCollector(private val fragment: SubscriptionManagerFragment) {

    fun handle(event: UiState) {
        when (event) {
            is UiState.MerchantLogin -> {
                // One merchant login at a time; the launcher's result clears the flag.
                if (fragment.getMerchantLoginShown()) return
                fragment.setMerchantLoginShown(true)
                val intent = Intent(fragment.requireContext(), MerchantLoginActivity::class.java)
                    .putExtra("arg_data", event.data)
                fragment.merchantLoginLauncher.launch(intent)
            }
            is UiState.Error -> Toast.makeText(
                fragment.requireContext(),
                event.throwable?.message ?: "Unexpected Error",
                Toast.LENGTH_LONG
            ).show()
            UiState.Idle -> Unit
        }
    }
}
