package io.torbetia.scribeupsdk.data.logger

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.GsonBuilder
import io.torbetia.scribeupsdk.data.repository.LoggingRepository
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Singleton that buffers entries in memory and rewrites them as one JSON array in the cache
 * directory every two seconds, once a context is set.
 */
class JsonLogger {

    private val loggerScope = CoroutineScope(Dispatchers.IO)
    private val timerScope = CoroutineScope(Dispatchers.IO)
    private var context : Context? = null

    private val entries = mutableListOf<LogEntry>()

    companion object {
        const val FILE_NAME = "merchant_logs.json"
        const val TIMER_PERIOD = 2000L

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var sharedInstance: JsonLogger? = null

        fun getInstance(): JsonLogger {
            synchronized(this) {
                if (sharedInstance == null) {
                    sharedInstance = JsonLogger()
                }
            }
            return sharedInstance!!
        }
    }

    init {
        // Start a timer to periodically flush logs to file
        timerScope.launch {
            while (isActive) {
                // Waits before each flush, so the first write happens about 2000 ms after
                // construction.
                delay(TIMER_PERIOD)
                flushLogs()
            }
        }
    }

    // Returns how many entries the file now holds, or 0 when nothing was written.
    private fun writeLogsToFile(): Int {

        // Nothing is written until flushNow has supplied a context.
        val context = context ?: return 0

        val file = File(context.cacheDir, FILE_NAME)

        val gson = GsonBuilder().create()

        try {
            // entries is locked while it is serialized, so log and reset on other threads wait
            val (json, count) = synchronized(entries) { gson.toJson(entries) to entries.size }
            // FileOutputStream without append truncates, so the file always holds a full snapshot
            // of the list.
            BufferedOutputStream(FileOutputStream(file)).use {
                it.write(json.toByteArray())
            }
            return count
        } catch (e: Exception) {
        }
        return 0
    }

    fun log(message: String) {
        val logEntry = LogEntry(
            timestamp = Date().toString(),
            message = message
        )
        // The entry is added later on the IO scope, so a write right after this call may not
        // include it.
        loggerScope.launch {
            synchronized(entries) { entries.add(logEntry) }
        }
    }

    fun reset(count: Int = Int.MAX_VALUE) {
        // clear the log file and entries

        loggerScope.launch {
            // Clear the entries list, or only its oldest count entries, those an upload wrote
            synchronized(entries) { entries.subList(0, minOf(count, entries.size)).clear() }
            val context = context ?: return@launch

            val file = File(context.cacheDir, FILE_NAME)
            if (file.exists()) {
                try {
                    file.delete()
                } catch (e: Exception) {
                }
            }
        }


    }

    fun flushNow(c : Context) {
        // Keeps the application context so the static instance does not hold an Activity.
        context = c.applicationContext
        writeLogsToFile()
    }

    private fun flushLogs() {

        val context = context ?: return

        loggerScope.launch {
            writeLogsToFile()
        }
    }

    internal suspend fun upload(uploadUrl: String, loggingRepository: LoggingRepository) {
        // pull in any outstanding entries
        val written = writeLogsToFile()

        val file = File(context?.cacheDir, FILE_NAME)

        try {
            loggingRepository.uploadLogFile(file, uploadUrl)
        } catch (e: Exception) {
            // On failure the entries and file stay for a later upload.
            return
        }
        // delete the file on successful upload
        try {
            // reset only queues the clear and delete, so this returns before they run. Entries
            // logged after the file was written are kept.
            reset(written)
        } catch (e: Exception) {
        }
    }
}
