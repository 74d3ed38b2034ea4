/*
 * Reads the shipped content set from stubs/content, relative to the working directory, for the
 * bookdata tests. files gives ContentContract and PaperParser a PaperFiles view that can swap in
 * edited bytes for chosen paths, and verify and paper run the device-side checks and parse over
 * that view.
 */
package com.ixdevia.student.spike.learn.bookdata

import java.io.File

/** The shipped content set under stubs/content, read as the device reads a delivered release. */
object ContentSet {
    val root = File("stubs/content")
    val releaseDir = File(root, "releases/rel-physics-1-p1")
    /**
     * A getter, so each access rereads the file and every caller gets its own array to edit.
     */
    val releaseJson: ByteArray get() = File(releaseDir, "release.json").readBytes()
    val indexJson: ByteArray get() = File(root, "indexes/learn-index.json").readBytes()

    /** The release's files, with [changed] paths read from the map instead. */
    fun files(changed: Map<String, ByteArray> = emptyMap()) = PaperFiles { path ->
        changed[path] ?: File(releaseDir, path).takeIf { it.isFile }?.readBytes()
    }

    /**
     * Defaults to the shipped release, unchanged files and only the preview channel accepted.
     */
    fun verify(release: ByteArray = releaseJson, files: PaperFiles = files(), channels: Set<String> = setOf("preview")) =
        ContentContract.verify(release, files, channels, ContentContract.KNOWN_REQUIRES)

    fun paper(): PaperData = PaperParser.parse(files(), releaseJson)

    /**
     * Returns the BookDataException the block throws; a block that completes throws an
     * AssertionError instead, which this catch does not take.
     */
    fun failure(block: () -> Unit): BookDataException =
        try {
            block()
            throw AssertionError("expected a BookDataException")
        } catch (e: BookDataException) {
            e
        }
}
