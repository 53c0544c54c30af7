/*
 * Holds the Datadog client token, site and environment name that DatadogBootstrap.initialize
 * reads.
 */
package io.torbetia.scribeupsdk.util

data class TorbeTiaDDConfig(
  val clientToken: String,
  val site: DDSite = DDSite.US5,
  val environment: String = "production",
)
