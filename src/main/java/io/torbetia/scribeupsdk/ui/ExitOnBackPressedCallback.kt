/*
 * Forwards every system back press to the hosting fragment's exit handling, always enabled.
 */
package io.torbetia.scribeupsdk.ui

import androidx.activity.OnBackPressedCallback

class ExitOnBackPressedCallback(
    private val fragment: SubscriptionManagerFragment
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        fragment.handleExitPress()
    }
}
