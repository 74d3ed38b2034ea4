/*
 * Turns an install id into a stable, opaque asker id: a salted SHA-256 digest, base32-encoded, cut
 * to 20 characters and prefixed "i1-", which is the shape PATTERN matches. current() returns the
 * test id or cached id first, else reads the install id from the repository snapshot and then from
 * the profile store, caching only a non-null result.
 */
package com.ixdevia.student.spike.ask

import android.content.Context
import com.ixdevia.student.spike.learn.store.LearningGraph
import java.security.MessageDigest

object AskAsker {

    const val PREFIX = "i1-"

    fun of(installId: String?): String? {
        val id = installId?.trim()
        if (id.isNullOrEmpty() || id == PENDING) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((SALT + id).toByteArray(Charsets.UTF_8))
        // 32 digest bytes give 52 base32 characters; keeping the first 20 leaves 100 bits.
        return PREFIX + base32(digest).take(20)
    }

    fun forProfile(installId: String?): String? = testId ?: of(installId)

    @Volatile private var cached: String? = null
    @Volatile private var testId: String? = null

    suspend fun current(context: Context): String? {
        testId?.let { return it }
        cached?.let { return it }
        val app = context.applicationContext
        val dbInstallId = runCatching {
            LearningGraph.repository(app).snapshot.value?.profile?.installId
        }.getOrNull()
        // of() returns null for a blank or pending id, so such a snapshot value falls through to
        // the profile store.
        val id = of(dbInstallId) ?: of(runCatching {
            LearningGraph.profileStore(app).current().installId
        }.getOrNull())
        // A null result is not cached, so later calls try again.
        if (id != null) cached = id
        return id
    }

    fun overrideForTest(id: String?) {}

    private const val SALT = "ixdevia-ask-asker-1\n"
    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz234567"
    /** Placeholder install id; never hashed. */
    private const val PENDING = "install-pending"

    val PATTERN = Regex("^i1-[a-z2-7]{20}$")

    fun base32(bytes: ByteArray): String {
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                sb.append(ALPHABET[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        // Leftover bits are zero-padded on the right; for the single byte 0xFF the output is "74".
        if (bits > 0) sb.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return sb.toString()
    }
}
