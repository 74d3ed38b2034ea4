package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.delivery.ConfigResolver
import org.json.JSONObject

/**
 * A published release's freshness metadata ({@code asOf} date + {@code version} semver).
 * {@link #parse} reads it from a release's JSON; {@link #ORDER} is the recency ordering
 * (most-recent-wins).
 */
data class ConfigMeta(val asOf: String, val version: String) {
    companion object {
        /** Most-recent-wins: later {@code asOf}, tie-broken by semver release. */
        val ORDER: Comparator<ConfigMeta> = compareBy({ it.asOf }, { ConfigResolver.semver(it.version) })

        /**
         * Returns null for null bytes, unparseable JSON, a configReleaseId other than a given id,
         * or non-string asOf/version.
         */
        fun parse(bytes: ByteArray?, id: String? = null): ConfigMeta? {
            bytes ?: return null
            val o = try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (e: Throwable) { return null }
            if (id != null && o.optString("configReleaseId") != id) return null
            val asOf = o.opt("asOf") as? String ?: return null
            val version = o.opt("version") as? String ?: return null
            return ConfigMeta(asOf, version)
        }
    }
}
