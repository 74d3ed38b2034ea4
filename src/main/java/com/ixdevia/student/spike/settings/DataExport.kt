package com.ixdevia.student.spike.settings

import android.content.Context
import android.net.Uri

import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.learn.store.ProfileJson

import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.Writer
import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Streams the learning log out as one `.json` file, without loading it all into
 * memory.
 *
 * Format ([FORMAT] v[VERSION]): the envelope is written first, carrying
 * `profile` as a nested object, followed by an `events` array with each event
 * written **one per line**.
 *
 * [export] writes to a document URI supplied by the caller.
 */
object DataExport {

    /** Marker identifying the export format. */
    const val FORMAT = "ixdevia-learning-export"

    /** The SAF document type. */
    const val MIME = "application/json"

    /** Format version. */
    const val VERSION = 1

    /** Suggested file name. */
    fun fileName(day: LocalDate): String = "ixdevia-backup-$day.json"

    /**
     * Writes the document. The envelope goes out first (with its closing brace
     * left off), then each event line is copied verbatim as it arrives, so
     * memory does not scale with the log. Only the profile has to exist as a
     * single small string. Returns the number of events written.
     */
    @Throws(IOException::class, JSONException::class)
    fun writeTo(
        out: Writer,
        profileJson: String,
        eventLines: Sequence<String>,
        app: String,
        exportedAt: Long,
    ): Int {
        // A malformed profile throws here, before anything reaches the writer.
        val envelope = JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("app", app)
            .put("exportedAt", exportedAt)
            .put("profile", JSONObject(profileJson))
            .toString()

        // `{"format":...,"profile":{...}}` closes with exactly one brace, so the
        // final one is where the events slot in: `,"events":[...]}`.
        out.write(envelope.substring(0, envelope.length - 1))
        out.write(",\"events\":[")

        var written = 0
        for (raw in eventLines) {
            // Trimming drops surrounding whitespace such as a trailing `\r`, so blank lines are
            // skipped rather than written as empty entries.
            val line = raw.trim()
            if (line.isEmpty()) continue
            // Lines that don't parse as a JSON object are skipped.
            if (runCatching { JSONObject(line) }.isFailure) continue

            // The comma goes before every event but the first, so the array stays valid JSON; with
            // no events the output ends `"events":[\n]}`.
            if (written > 0) out.write(",")
            out.write("\n")
            out.write(line)
            // Counts only lines actually written, so the result matches the array length.
            written++
        }
        out.write("\n]}\n")
        out.flush()
        return written
    }

    /**
     * Copies the profile and the event log to [uri]. Runs on an IO dispatcher;
     * returns `false` rather than throwing so the caller can report failure in
     * one line.
     */
    suspend fun export(
        context: Context,
        uri: Uri,
        profile: Profile,
        now: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val log = File(File(context.filesDir, "learning"), "events.jsonl")
            // Mode "wt" truncates, so a longer earlier file at this URI leaves no trailing bytes;
            // a null stream becomes a `false` result.
            val stream = context.contentResolver.openOutputStream(uri, "wt") ?: error("no output stream")
            OutputStreamWriter(stream, Charsets.UTF_8).buffered().use { writer ->
                if (log.isFile) {
                    // The line sequence is single-pass and tied to the open reader, so writeTo
                    // must consume it inside useLines, which closes the file afterwards.
                    log.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        writeTo(
                            out = writer,
                            profileJson = ProfileJson.encode(profile),
                            eventLines = lines,
                            app = BuildConfig.VERSION_NAME,
                            exportedAt = now,
                        )
                    }
                } else {
                    // With no log file the export is still a complete document, with an empty
                    // events array.
                    writeTo(
                        out = writer,
                        profileJson = ProfileJson.encode(profile),
                        eventLines = emptySequence(),
                        app = BuildConfig.VERSION_NAME,
                        exportedAt = now,
                    )
                }
            }
        }.isSuccess
    }
}
