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
 * Process-wide logger: events are buffered in memory and the whole list is periodically rewritten
 * to one cache file.
 */
class InterceptLogger {
    private val loggerScope = CoroutineScope(Dispatchers.IO)
    // entries to write to disk are buffered in memory to avoid becoming I/O bound
    // periodically flush entries to disk
    private val timerScope = CoroutineScope(Dispatchers.IO)
    private var context: Context? = null
    private val entries = mutableListOf<InterceptEntry>()

    // write to disk every 2 seconds
    companion object {
        const val TIMER_PERIOD: Long = 2000
        const val FILE_NAME = "intercept_logs.json"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: InterceptLogger? = null

        fun getInstance(): InterceptLogger {
            synchronized(InterceptLogger::class.java) {
                if (INSTANCE == null) {
                    INSTANCE = InterceptLogger()
                }
            }
            return INSTANCE!!
        }
    }

    init {
        // Runs for the instance's lifetime; writes are skipped until flushNow supplies a context.
        timerScope.launch {
            while (isActive) {
                delay(TIMER_PERIOD)
                flushLogs()
            }
        }
    }

    // serialize data; returns how many entries the file now holds, or 0 when nothing was written
    private fun writeLogsToFile(): Int {
        if (context == null) {
            return 0
        }
        val file = File(context!!.cacheDir, FILE_NAME)
        val gson = GsonBuilder().create()
        try {
            // entries is locked while it is serialized, so record and reset on other threads wait
            val (jsonString, count) = synchronized(entries) { gson.toJson(entries) to entries.size }
            // FileOutputStream truncates, so each write replaces the file with the full list since
            // the last reset; write errors are dropped.
            BufferedOutputStream(FileOutputStream(file)).use { bos ->
                bos.write(jsonString.toByteArray())
            }
            return count
        } catch (e: Exception) {
        }
        return 0
    }

    fun record(event: Map<String, String>) {
        val date = Date()
        val dateString = "$date"
        val interceptLog = InterceptEntry(dateString, event)
        loggerScope.launch {
            synchronized(entries) { entries.add(interceptLog) }
        }
    }

    // count limits the clear to the oldest entries, those an upload wrote; later ones stay
    fun reset(count: Int = Int.MAX_VALUE) {
        loggerScope.launch {
            synchronized(entries) { entries.subList(0, minOf(count, entries.size)).clear() }
            context?.let {
                val file = File(it.cacheDir, FILE_NAME)
                if (file.exists()) {
                    try {
                        file.delete()
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    fun flushNow(c: Context) {
        // Keeping the application context avoids holding an Activity in this singleton.
        context = c.applicationContext
        // Writes synchronously on the caller's thread.
        writeLogsToFile()
    }

    private fun flushLogs() {
        if (context == null) {
            return
        }
        loggerScope.launch {
            writeLogsToFile()
        }
    }

    // Flush all of the pending logs to disk so they can be uploaded
    // after completing upload, clean up the log file
    internal suspend fun upload(uploadUrl: String,
                       loggingRepository: LoggingRepository) {
        val written = writeLogsToFile()
        val file = File(context?.cacheDir, FILE_NAME)
        try {
            loggingRepository.uploadLogFile(file, uploadUrl)
        }
        catch (e: Exception) {
            // A failed upload keeps the entries and file, so a later upload resends them.
            return
        }
        // clean up
        try {
            // reset only queues the clear and delete; they finish after this returns. Entries
            // recorded after the file was written are kept.
            reset(written)
        }
        catch (e: Exception) {
        }
    }
}
