/*
 * Opens the subscription portal fragment over a host activity or fragment and relays that
 * fragment's callbacks to one listener. Callers go through the static present helpers or start,
 * which start Datadog once, store the listener and commit a replace transaction that is added to
 * the back stack. The fragment later calls deliverEvent for events along the way and deliverResult
 * once at the end; both turn a JSONObject or Map payload into a Map<String, Any?> and drop any
 * other type. deliverResult clears the listener, so each start must supply it again, and a second
 * start before the result replaces the first listener.
 */
package io.torbetia.scribeupsdk

import android.content.Context
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.ui.SubscriptionManagerFragment
import io.torbetia.scribeupsdk.util.DDSite
import io.torbetia.scribeupsdk.util.DatadogBootstrap
import io.torbetia.scribeupsdk.util.TorbeTiaDDConfig
import io.torbetia.scribeupsdk.util.TorbeTiaLog

import org.json.JSONArray
import org.json.JSONObject

/**
 * SubscriptionManager:
 *
 * Presents the subscription management portal by embedding
 * a SubscriptionManagerFragment.
 *
 * The corresponding listener will be notified of any outcomes.
 */
class SubscriptionManager private constructor() {

    /**
     * A single listener slot shared by both start overloads: each start overwrites it, and
     * deliverResult sets it back to null after calling onExit.
     */
    private var listener: SubscriptionManagerListener? = null
    /**
     * Becomes true after the first setup attempt, whether it succeeded or threw, so setup runs at
     * most once per instance.
     */
    private var initialized: Boolean = false

    /**
     * It passes applicationContext, so the activity or fragment context given by a caller is never
     * handed to DatadogBootstrap.
     */
    private fun ensureInitialized(context: Context) {
        if (!initialized) {
            try {
                DatadogBootstrap.initialize(
                    context.applicationContext,
                    TorbeTiaDDConfig(
                        clientToken = "<DATADOG_CLIENT_TOKEN>",
                        site = DDSite.US5,
                        environment = "production"
                    )
                )

                // Here the baseURL value is only written into the log message below; nothing else
                // in this method uses it.
                val baseURL = "https://api.sdk-vendor.example"
                TorbeTiaLog.log("TorbeTiaAPIController initialized with baseURL: $baseURL",
                    level = TorbeTiaLog.Level.INFO,
                    eventData = mapOf("evt_id" to "SUA_010")
                )
                // On success this is set only after both the Datadog call and the log call have
                // returned.
                initialized = true
            } catch (e: Exception) {
                TorbeTiaLog.logException(
                    e, "Failed to initialize SDK",
                    eventData = mapOf("evt_id" to "SUB_040_a")
                )
                // Don't crash on initialization failure
                initialized = true // Mark as initialized to prevent retry loops
            }
        }
    }

    /**
     * Start with FragmentActivity (activity-based)
     */
    fun start(
        host: FragmentActivity,
        url: String,
        productName: String = "",
        listener: SubscriptionManagerListener? = null,
        backStackTag: String = "subscriptionManager"
    ) {
        // Ensure SDK is initialized before using logging
        ensureInitialized(host)

        // The url and productName are logged exactly as the caller passed them.
        TorbeTiaLog.log("Starting SubscriptionManager with FragmentActivity",
            eventData = mapOf(
                "evt_id" to "SUB_050_a",
                "url" to url,
                "productName" to productName,
                "backStackTag" to backStackTag,
                "hasListener" to (listener != null).toString()
            )
        )

        // Any exception from building or committing the transaction is logged and swallowed, so
        // the caller never sees a failure from this overload.
        try {
            // Store the listener for communication with fragment
            this.listener = listener

            // The fragment receives url and productName as passed; productName defaults to an
            // empty string.
            val fragment = SubscriptionManagerFragment.newInstance(url, productName)
            // Replacing android.R.id.content swaps out whatever fills the activity's content root,
            // and addToBackStack with backStackTag lets Back pop the portal and restore it. commit
            // is asynchronous, so the fragment attaches after this method returns; if commit
            // throws IllegalStateException because the activity state is already saved, the catch
            // below logs it.
            host.supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(backStackTag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()

            TorbeTiaLog.log("SubscriptionManagerFragment transaction committed successfully",
                eventData = mapOf("evt_id" to "SUB_060_a")
            )
        } catch (e: Exception) {
            TorbeTiaLog.logException(e, "Failed to start SubscriptionManager with FragmentActivity",
                eventData = mapOf("evt_id" to "SUB_070_a", "url" to url))
        }
    }

    /**
     * Start with Fragment (fragment-based)
     */
    fun start(
        host: Fragment,
        url: String,
        productName: String = "",
        listener: SubscriptionManagerListener? = null,
        backStackTag: String = "subscriptionManager"
    ) {
        // Ensure SDK is initialized before using logging
        host.requireContext().let { context ->
            ensureInitialized(context)
        }

        // By this point requireContext has already thrown if the host fragment was not attached,
        // and that happens before any logging.
        TorbeTiaLog.log("Starting SubscriptionManager with Fragment",
            eventData = mapOf(
                "evt_id" to "SUB_080_a",
                "url" to url,
                "productName" to productName,
                "backStackTag" to backStackTag,
                "hasListener" to (listener != null).toString(),
                "hostFragmentId" to host.id.toString()
            )
        )

        // The portal goes into the same container as the host fragment, so that container ID must
        // exist; only View.NO_ID (-1) is rejected here.
        val hostId = host.id
        if (hostId == View.NO_ID) {
            val error = IllegalStateException("Host fragment must have a valid ID in order to embed SubscriptionManagerFragment")
            TorbeTiaLog.logException(error, "Host fragment has invalid ID",
                eventData = mapOf("evt_id" to "SUB_090_a"))
            // Unlike the failures caught below, this error reaches the caller, and the listener
            // has not been stored yet.
            throw error
        }

        try {
            // Store the listener for communication with fragment
            this.listener = listener

            val fragment = SubscriptionManagerFragment.newInstance(url, productName)
            // Using the parent manager with host.id puts the portal in the host's own container in
            // place of the host, and popping the back stack brings the host back.
            host.parentFragmentManager.beginTransaction()
                .replace(host.id, fragment)
                .addToBackStack(backStackTag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()

            TorbeTiaLog.log("SubscriptionManagerFragment transaction committed successfully",
                eventData = mapOf("evt_id" to "SUB_100_a"))
        } catch (e: Exception) {
            TorbeTiaLog.logException(e, "Failed to start SubscriptionManager with Fragment",
                eventData = mapOf("evt_id" to "SUB_110_a", "url" to url))
        }
    }

    // Internal method to deliver events from fragment
    internal fun deliverEvent(data: Any?) {
        // A JSONObject goes through toMap and a Map is cast without checking its key types; a
        // JSONArray or any other type becomes null.
        val eventData = when (data) {
            is JSONObject -> data.toMap()
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") (data as Map<String, Any?>)
            is JSONArray -> null
            else -> null
        }

        // Null payloads are never passed on, so an array or unknown event type reaches no
        // listener.
        if (eventData != null) {
            listener?.onEvent(eventData)
        }
    }

    // Internal method to deliver result from fragment
    internal fun deliverResult(error: SubscriptionManagerError?, data: Any?) {
        // The value of isForceClose records whether code 9999 arrived, because that code is turned
        // into null just below.
        TorbeTiaLog.log("Delivering SubscriptionManager result",
            eventData = mapOf(
                "evt_id" to "SUB_120_a",
                "hasError" to (error != null).toString(),
                "errorCode" to (error?.code?.toString() ?: "none"),
                "isForceClose" to (error?.code == 9999).toString()
            )
        )

        // Error code 9999 (FORCE_CLOSE) is reported as success with no error
        val finalError = if (error?.code == 9999) {
            null // Success - no error will be reported
        } else {
            error // Keep the original error for other failure cases
        }

        // This is the same conversion as in deliverEvent, but here a null result is still passed
        // to onExit as null data.
        val resultData = when (data) {
            is JSONObject -> data.toMap()
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") (data as Map<String, Any?>)
            is JSONArray -> null
            else -> null
        }

        // Deliver result to listener and then clear the reference
        listener?.onExit(finalError, resultData)
        // After this, any later deliverEvent or deliverResult call reaches no listener until start
        // stores a new one.
        listener = null

        TorbeTiaLog.log("SubscriptionManager result delivered and listener cleared",
            eventData = mapOf("evt_id" to "SUB_130_a"))
    }

    companion object {
        @Volatile
        private var mInstance: SubscriptionManager? = null

        /**
         * Creation happens under a lock on the class object, so two threads cannot each build an
         * instance; since mInstance is never set back to null in this class, the !! after the lock
         * always finds a value.
         */
        fun getInstance(): SubscriptionManager {
            synchronized(SubscriptionManager::class.java) {
                if (mInstance == null) {
                    mInstance = SubscriptionManager()
                }
            }
            return mInstance!!
        }

        /**
         * Static helper for FragmentActivity
         */
        @JvmStatic
        fun present(
            host: FragmentActivity,
            url: String,
            productName: String = "",
            listener: SubscriptionManagerListener? = null,
            backStackTag: String = "subscriptionManager"
        ) {
            // Forwards to the shared instance with the same defaults, so Java callers can use this
            // as a static call.
            getInstance().start(host, url, productName, listener, backStackTag)
        }

        /**
         * Static helper for Fragment
         */
        @JvmStatic
        fun present(
            host: Fragment,
            url: String,
            productName: String = "",
            listener: SubscriptionManagerListener? = null,
            backStackTag: String = "subscriptionManager"
        ) {
            // Forwards to the Fragment overload of start, which throws when the host has no valid
            // container ID.
            getInstance().start(host, url, productName, listener, backStackTag)
        }

        /**
         * Static helper for cross-platform integration (Android-only)
         */
        @JvmStatic
        fun initialize(context: Context) {
            // Lets callers run the one-time Datadog setup before any present call; later start
            // calls then skip it because initialized is already true.
            getInstance().ensureInitialized(context)
        }
    }

}
