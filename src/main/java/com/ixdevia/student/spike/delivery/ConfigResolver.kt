package com.ixdevia.student.spike.delivery

import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.learn.config.ConfigException
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.config.ProductConfigContract

/**
 * The newest-valid config rule for the automatic case. A candidate is acceptable
 * only if it opens, decodes, and validates (via [ProductConfigContract.validate])
 * and its `channel` matches the app's build channel. Among acceptable candidates
 * the one with the newest `asOf` wins; ties break by the higher `version`, then to
 * the one listed first.
 */
object ConfigResolver {

    /**
     * Read, validate, and return one config's typed [ProductConfig], or null if it
     * fails the gate. `null` also covers channel mismatch and any manifest/part failure.
     */
    fun read(
        files: (String) -> ByteArray?,
        channels: Set<String>,
    ): ProductConfig? {
        val manifest = files("config-release.json") ?: return null
        // Any validation failure or error finding rejects the config.
        val findings = runCatching {
            // Validation that throws counts as a rejection, the same as one that reports an error.
            ProductConfigContract.validate(manifest, files, null, null)
        }.getOrNull() ?: return null
        // Only "error" findings reject; findings of any other severity let the config through.
        if (findings.any { it.severity == "error" }) return null
        val parsed = try {
            ProductConfigContract.parse(manifest, files)
        } catch (e: ConfigException) {
            return null
        }
        // The channel is checked only after a full parse, so a mismatched but valid config still
        // returns null.
        return if (parsed.channel in channels) parsed else null
    }

    /**
     * Among already-parsed acceptable configs (channel already matched), pick the
     * newest by `asOf`, ties to higher `version`, then first-listed. Returns
     * [ConfigDefaults.INTERIM] when [installed] is empty.
     */
    fun resolve(installed: List<ProductConfig>): ProductConfig {
        return installed
            .withIndex()
            .maxWithOrNull(
                // First-listed wins a full tie: on equal asOf+version the EARLIER item must
                // compare greater, so the later index sorts lower (reversed), not higher.
                compareBy({ it.value.asOf }, { semver(it.value.version) }, { -it.index }),
            )
            ?.value
            ?: ConfigDefaults.INTERIM
    }

    /** Encodes the major/minor/patch prefix of a dotted version as one sortable number. */
    fun semver(v: String): Long {
        // Text after '-' is dropped, so "2.0.0-beta" ranks equal to "2.0.0"; non-numeric parts
        // count as 0.
        val core = v.substringBefore('-').split('.').take(3).map { it.toLongOrNull()?.coerceIn(0, 99_999) ?: 0 }
        val major = core.getOrElse(0) { 0L }
        val minor = core.getOrElse(1) { 0L }
        val patch = core.getOrElse(2) { 0L }
        // Each part is clamped to 0..99999 so it cannot spill into its neighbour: "1.2.3" gives
        // 10000200003.
        return major * 100_000 * 100_000 + minor * 100_000 + patch
    }
}
