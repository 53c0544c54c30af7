/*
 * Starts the Datadog library once per process and hands out one shared Logger, so initialize must
 * run before logger(). It builds a configuration from the caller's token, environment and site,
 * tagged with the app's package name. It then starts Datadog with consent already granted, enables
 * logs and builds a logger that sends network info but does not write to Logcat.
 */
package io.torbetia.scribeupsdk.util

import android.content.Context

import com.datadog.android.Datadog
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.log.Logger
import com.datadog.android.log.Logs
import com.datadog.android.log.LogsConfiguration
import com.datadog.android.privacy.TrackingConsent

object DatadogBootstrap {
  private var initialized = false
  private lateinit var logger: Logger

  fun initialize(context: Context, config: TorbeTiaDDConfig) {
    // Repeat calls return here, so a later config is ignored and the first one stays in effect.
    if (initialized) return

    val ddConfig = Configuration.Builder(
      clientToken = config.clientToken,
      env = config.environment,
      variant = context.packageName
    ).useSite(config.site.toDatadogSite())
      .build()

    Datadog.initialize(context, ddConfig, TrackingConsent.GRANTED)

    Logs.enable(LogsConfiguration.Builder().build())

    logger = Logger.Builder()
      .setNetworkInfoEnabled(true)
      .setLogcatLogsEnabled(false)
      .setService("torbetia-android-sdk")
      .build()

    // This is set last, so if an earlier step throws, the flag stays false and logger() keeps
    // failing its check.
    initialized = true
  }

  fun logger(): Logger {
    check(initialized) { "Datadog not initialized. Call DatadogBootstrap.initialize first." }
    return logger
  }
}
