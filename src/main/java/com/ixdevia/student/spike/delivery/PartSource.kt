/*
 * Suspending fetches that return raw bytes: a release's manifest and its files by path, an index
 * by id, and config manifests and parts.
 */
package com.ixdevia.student.spike.delivery

/** Pulls content payloads from the delivery source. */
interface PartSource {
    suspend fun manifest(releaseId: String): ByteArray
    suspend fun file(releaseId: String, path: String): ByteArray
    suspend fun index(indexId: String): ByteArray
    suspend fun configManifest(id: String): ByteArray
    suspend fun configFile(id: String, part: String): ByteArray
}
