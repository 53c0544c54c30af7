package io.torbetia.scribeupsdk.util

import com.datadog.android.log.Logger

/**
 * Lightweight wrapper around Datadog Logs providing usage & crash logging capabilities.
 * Automatically enriches logs with job_id context if provided.
 */
object TorbeTiaLog {
    // Standardized log levels
    enum class Level { DEBUG, INFO, NOTICE, WARN, ERROR, CRITICAL }

    /**
     * Callers name the attribute map eventData, metadata, data, attributes or params, and the
     * message details; the maps are merged, and null values are sent as null. Synchronized, as is
     * logException: the attributes go on the shared logger until the line is logged.
     */
    @Suppress("NAME_SHADOWING")
    @Synchronized
    fun log(
        message: String? = null,
        level: Level = Level.INFO,
        attrs: Map<String, Any?> = emptyMap(),
        jobId: String? = null,
        details: String? = null,
        eventData: Map<String, Any?> = emptyMap(),
        metadata: Map<String, Any?> = emptyMap(),
        data: Map<String, Any?> = emptyMap(),
        attributes: Map<String, Any?> = emptyMap(),
        params: Map<String, Any?> = emptyMap()
    ) {
        val message = message ?: details ?: ""
        val attributes = mutableMapOf<String, Any?>().apply {
            putAll(attrs + eventData + metadata + data + attributes + params)
            // Added after attrs, so a "job_id" key passed in attrs is replaced by jobId when one
            // is given.
            jobId?.let { put("job_id", it) }
        }
        
        val logger = DatadogBootstrap.logger()
        
        // Add attributes to logger
        attributes.forEach { (key, value) ->
            logger.addAttribute(key, value)
        }
        
        // Log with appropriate level
        when (level) {
            Level.DEBUG -> logger.d(message)
            // NOTICE is logged at info and CRITICAL at error; the level itself is not sent as an
            // attribute.
            Level.INFO, Level.NOTICE -> logger.i(message)
            Level.WARN -> logger.w(message)
            Level.ERROR, Level.CRITICAL -> logger.e(message)
        }
        
        // Clean up attributes after logging
        attributes.keys.forEach { key ->
            logger.removeAttribute(key)
        }
    }
    
    /**
     * Logs an exception with full stack trace and context information.
     */
    @Synchronized
    fun logException(
        throwable: Throwable,
        message: String? = null,
        attrs: Map<String, Any?> = emptyMap(),
        jobId: String? = null,
        eventData: Map<String, Any?> = emptyMap()
    ) {
        val attributes = mutableMapOf<String, Any?>().apply {
            putAll(attrs + eventData)
            jobId?.let { put("job_id", it) }
            // Add exception details to attributes
            put("exception_type", throwable::class.simpleName ?: "Unknown")
            put("exception_message", throwable.message ?: "No message")
            put("stack_trace", throwable.stackTraceToString())
            
            // Add cause information if present
            throwable.cause?.let { cause ->
                put("cause_type", cause::class.simpleName ?: "Unknown")
                // Only the immediate cause is recorded; deeper causes appear only in stack_trace.
                put("cause_message", cause.message ?: "No message")
            }
        }
        
        val logger = DatadogBootstrap.logger()
        
        // Add attributes to logger
        attributes.forEach { (key, value) ->
            logger.addAttribute(key, value)
        }
        
        // Log the exception with Datadog's error method
        val logMessage = message ?: "Exception occurred: ${throwable.message ?: throwable::class.simpleName}"
        logger.e(logMessage, throwable)
        
        // Clean up attributes after logging
        attributes.keys.forEach { key ->
            logger.removeAttribute(key)
        }
    }
    
    /**
     * Executes a block of code and automatically logs any exceptions that occur.
     * Useful for wrapping risky operations.
     */
    inline fun <T> catching(
        operation: String,
        attrs: Map<String, Any?> = emptyMap(),
        jobId: String? = null,
        block: () -> T
    ): T? {
        // Only Exception is caught, so Errors still propagate. A null result can also mean the
        // block itself returned null.
        return try {
            block()
        } catch (e: Exception) {
            logException(
                throwable = e,
                message = "Exception in operation: $operation",
                attrs = attrs + mapOf("operation" to operation),
                jobId = jobId
            )
            null
        }
    }
    
    /**
     * Executes a block of code and automatically logs any exceptions that occur.
     * Returns a default value if an exception occurs.
     */
    inline fun <T> catchingWithDefault(
        operation: String,
        defaultValue: T,
        attrs: Map<String, Any?> = emptyMap(),
        jobId: String? = null,
        block: () -> T
    ): T {
        return try {
            block()
        } catch (e: Exception) {
            // The "operation" key replaces any caller value under that name, and the default is
            // logged as its toString().
            logException(
                throwable = e,
                message = "Exception in operation: $operation, returning default value",
                attrs = attrs + mapOf("operation" to operation, "default_value" to defaultValue.toString()),
                jobId = jobId
            )
            defaultValue
        }
    }
}
