/*
 * Immutable record of one catalogue part: its release, channel, content hash, size and
 * prerequisite entries.
 */
package com.ixdevia.student.spike.delivery

/**
 * ConfigRegistry reads a CONFIG part only when partSha256 equals the SHA-256 hex of its
 * config-release.json.
 */
data class CatalogueEntry(
    val entryId: String,
    val kind: PartKind,
    val releaseId: String,
    val partId: String,
    val channel: String,
    val identity: PartIdentity,
    val partSha256: String,
    val bytes: Long,
    val files: Int,
    val requires: List<String>,
    val supersedes: String?,
    val status: String,
    val indexId: String?,
    val configReleaseId: String?,
    val overlay: Boolean = false,
    val studentReleaseSha256: String? = null,
)
