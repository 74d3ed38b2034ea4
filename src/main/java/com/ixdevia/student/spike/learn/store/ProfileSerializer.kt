package com.ixdevia.student.spike.learn.store

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import org.json.JSONException
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.min

/**
 * DataStore [Serializer] over [ProfileJson], so a corrupt file is recognised by
 * [ProfileStore]'s corruption handler. A value that cannot be decoded, is
 * invalid or exceeds [MAX_BYTES] is reported as corruption.
 */
object ProfileSerializer : Serializer<Profile> {

    /** Hard cap on a persisted profile. */
    const val MAX_BYTES = 64_000

    /**
     * DataStore serves this while no file exists.
     */
    override val defaultValue: Profile = Profile.defaults()

    override suspend fun readFrom(input: InputStream): Profile {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(4096)
        // Reads at most one byte past the cap, enough to detect an oversized file.
        while (buffer.size() <= MAX_BYTES) {
            // Never asks for more than the bytes left to reach MAX_BYTES + 1. For example, with
            // 63,000 buffered the next read takes at most 1,001.
            val read = input.read(chunk, 0, min(chunk.size, MAX_BYTES + 1 - buffer.size()))
            if (read < 0) break
            buffer.write(chunk, 0, read)
        }
        val bytes = buffer.toByteArray()
        return try {
            // Oversized input throws IllegalArgumentException here, which is reported below as
            // invalid-profile corruption.
            require(bytes.size <= MAX_BYTES)
            ProfileJson.decode(bytes.toString(Charsets.UTF_8))
        } catch (e: JSONException) {
            throw CorruptionException("profile cannot be decoded", e)
        } catch (e: IllegalArgumentException) {
            throw CorruptionException("profile is invalid", e)
        }
    }

    override suspend fun writeTo(t: Profile, output: OutputStream) {
        output.write(ProfileJson.encode(t).toByteArray(Charsets.UTF_8))
    }
}
