package io.torbetia.scribeupsdk.data

object SdkConstants {
    /**
     * Both are URL scheme names. "torbetia-event" begins with "torbetia", so compare whole
     * schemes, not prefixes.
     */
    const val overrideScheme: String = "torbetia"
    const val eventOverrideScheme: String = "torbetia-event"
}
