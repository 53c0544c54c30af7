package io.torbetia.scribeupsdk

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import com.google.gson.GsonBuilder
import io.torbetia.scribeupsdk.ui.merchant.MerchantInterceptorUi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Initial delay before the first attempt (0.5 seconds)
 */
const val initialDelay: Long = 500

/**
 * Calculates the delay for the current attempt
 * @param attemptCount The current attempt number (1-based)
 * @return Delay in milliseconds before the next attempt
 */
fun getCurrentDelay(attemptCount: Int): Long {
    // The conversion applies to the power before multiplying, so the result doubles per attempt:
    // attempt 1 gives 500 ms, 2 gives 1000 ms, 3 gives 2000 ms. Attempt 0 gives 2^-1 = 0.5, which
    // truncates to 0, so no delay.
    return initialDelay * 2.0.pow(attemptCount - 1).toLong()
}

/**
 * Converts a JSON string to a Map<String, String>.
 * Each value is converted to a string (including nested JSON objects).
 *
 * @return A Map<String, String> if parsing succeeds, empty map otherwise.
 */
fun String.jsonToMap(): Map<String, String> {
    return try {
        val result = mutableMapOf<String, String>()
        val json = Json.parseToJsonElement(this)
        // jsonObject throws when the top level is not an object, such as an array. That lands in
        // the catch and yields an empty map. String values keep their JSON quotes, so
        // {"a":"x","b":1} gives a to "\"x\"" and b to "1".
        json.jsonObject.forEach { (key, element) ->
            // Convert each value to a string representation
            result[key] = element.toString()
        }
        result
    } catch (e: Exception) {
        // If parsing fails, return empty map
        emptyMap()
    }
}

/**
 * Validates if a string is a valid URL with http or https scheme.
 *
 * @param urlString The URL string to validate
 * @return true if the URL is valid and uses http/https scheme, false otherwise
 */
fun isValidURL(urlString: String?): Boolean {
    return try {
        // A null argument fails the !! and is reported as false rather than thrown.
        val uri = Uri.parse(urlString!!)
        (uri.scheme == "http" || uri.scheme == "https")
    } catch (e: Exception) {
        false
    }
}

@JvmName("isValidURLExtension")
fun String.isValidURL(): Boolean = isValidURL(this)

/**
 * Android's org.json has no toMap: nested objects and arrays become maps and lists, JSON null
 * becomes null.
 */
fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { jsonValue(get(it)) }

private fun jsonValue(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
    else -> value
}

fun jsonStringFromInterceptorBlocks(blocks: List<MerchantInterceptorUi>): String {
    return try {
        val gson = GsonBuilder().create()
        // Any serialization failure still yields JSON array text, so callers can always parse the
        // result as an array.
        gson.toJson(blocks)
    } catch (e: Exception) {
        "[]"
    }
}

@Suppress("DEPRECATION", "UNCHECKED_CAST")
fun <T> Intent.getParcelableCompat(key: String, clazz: Class<T>): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Use reflection to access the new API method for compatibility
        try {
            // The (String, Class) overload of getParcelableExtra only exists from API 33, so it is
            // looked up at runtime.
            val method = Intent::class.java.getMethod("getParcelableExtra", String::class.java, Class::class.java)
            method.invoke(this, key, clazz) as T?
        } catch (e: Exception) {
            // Fallback to deprecated method if reflection fails
            getParcelableExtra<Parcelable>(key) as T?
        }
    } else {
        getParcelableExtra<Parcelable>(key) as T?
    }
}
