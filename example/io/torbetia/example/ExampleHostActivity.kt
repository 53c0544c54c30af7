package io.torbetia.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.SubscriptionManagerListener
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

/**
 * A host app's screen: it presents the subscription portal and prints what the listener gets.
 */
class ExampleHostActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SubscriptionManager.present(this, PORTAL_URL, "Example Plus", object : SubscriptionManagerListener {
            override fun onEvent(data: Map<String, Any?>) = println("onEvent: $data")

            override fun onExit(error: SubscriptionManagerError?, data: Map<String, Any?>?) =
                println("onExit: error=$error data=$data")
        })
    }

    companion object {
        const val PORTAL_URL = "https://portal.sdkhost.example/manage?user=example"
    }
}
