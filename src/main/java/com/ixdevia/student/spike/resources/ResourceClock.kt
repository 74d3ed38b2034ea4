package com.ixdevia.student.spike.resources

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * The clock for time-sensitive decisions such as rights-window expiry: the larger of the
 * system clock and the `latest` value stored in the rights clock file. A missing or
 * unreadable file counts as 0.
 */
object ResourceClock {
    fun now(context: Context): Long {
        val system = System.currentTimeMillis()
        val server = runCatching {
            // Any missing file, read failure or JSON error yields 0, leaving the system clock in
            // charge.
            val text = File(context.applicationContext.filesDir, RIGHTS_CLOCK_JSON).readText(Charsets.UTF_8)
            JSONObject(text).optLong("latest", 0L)
        }.getOrDefault(0L)
        // Taking the larger value means a system clock set back cannot move now before the stored
        // latest time.
        return maxOf(system, server)
    }

    private const val RIGHTS_CLOCK_JSON = "reader/rights-clock.json"
}
