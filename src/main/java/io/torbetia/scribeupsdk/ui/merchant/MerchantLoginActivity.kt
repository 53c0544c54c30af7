/*
 * Hosts MerchantLoginFragment in the window's content view and relays its outcome: a listener on
 * "merchant_login_result" copies the optional "error" into the result Intent, sets RESULT_OK, then
 * finishes.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

class MerchantLoginActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager.setFragmentResultListener("merchant_login_result", this) { _, bundle ->
            val error = bundle.getParcelable<SubscriptionManagerError>("error")

            val resultIntent = Intent().apply {
                putExtra("error", error)
            }
            // RESULT_OK is used even when an error is present, so callers must inspect the "error"
            // extra.
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        // Skipped on recreation because the fragment manager restores the fragment; a missing
        // "arg_data" extra throws IllegalStateException.
        if (savedInstanceState == null) {
            val data = intent
                ?.getParcelableExtra<MerchantLoginData>("arg_data")
                ?: error("MerchantLoginData missing from intent")

            supportFragmentManager
                .beginTransaction()
                .add(android.R.id.content, MerchantLoginFragment.newInstance(data))
                .commit()
        }
    }
}
