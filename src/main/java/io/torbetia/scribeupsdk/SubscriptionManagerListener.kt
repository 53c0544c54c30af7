package io.torbetia.scribeupsdk

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

/**
 * Listener interface for receiving events and results from the SubscriptionManager.
 */
interface SubscriptionManagerListener {
    
    /**
     * Called when the subscription manager completes with a result or error.
     * 
     * @param error The error object if an error occurred, null otherwise
     * @param data The data object from the remote environment if successful, null otherwise
     */
    fun onExit(error: SubscriptionManagerError?, data: Map<String, Any?>?) {}
    
    /**
     * Called when events are delivered from the remote environment.
     * 
     * @param data The event data
     */
    fun onEvent(data: Map<String, Any?>) {}
}
