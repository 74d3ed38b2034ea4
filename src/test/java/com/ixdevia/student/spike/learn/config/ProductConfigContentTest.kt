/*
 * Checks the product config files under stubs/content/config against ProductConfigContract. The
 * preview release must validate with no findings against the paper's vocab and topic map, and it
 * must parse into rules per goal. The interim bundled release must give only its approval warning.
 * One changed goals byte must show as a hash finding, and a re-pinned but incomplete feature-flags
 * part as a schema finding.
 */
package com.ixdevia.student.spike.learn.config

import com.ixdevia.student.spike.learn.bookdata.ContentSet
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductConfigContentTest {
    private val dir = File(ContentSet.root, "config")
    private val release = File(dir, "config-release.json").readBytes()
    /**
     * Same override scheme as ContentSet.files, but as a plain function type; a path that is not a
     * regular file gives null.
     */
    private fun files(changed: Map<String, ByteArray> = emptyMap()): (String) -> ByteArray? =
        { path -> changed[path] ?: File(dir, path).takeIf { it.isFile }?.readBytes() }

    @Test
    fun previewConfigValidatesAndParses() {
        val paper = ContentSet.paper()
        // Vocab and topic map come from the loaded paper here; the other tests pass null for both.
        val findings = ProductConfigContract.validate(release, files(), paper.vocab, paper.topicMap)
        assertEquals(emptyList<ConfigFinding>(), findings)
        val config = ProductConfigContract.parse(release, files())
        assertEquals(JSONObject(String(release)).getString("configReleaseId"), config.configReleaseId)
        assertEquals("preview", config.channel)
        assertEquals("rules-hsc-practice", config.rulesFor(config.goal("goal-hsc")).rulesId)
        // goal(null) picks the default goal's rules, whose cq format gives part ঘ 4 marks.
        assertEquals(4, config.rulesFor(config.goal(null)).format("cq")!!.cqPartMarks!!.getValue("ঘ"))
    }

    @Test
    fun bundledInterimConfigMatchesItsPins() {
        // Only the missing pilot approvals are noted: an interim practice-only release.
        val files = ConfigDefaults.INTERIM_FILES
        assertEquals(
            listOf(ConfigFinding("CFG_INTERIM_UNAPPROVED", "config-release.json#/approvedBy", "warning", "0 of 2 approvers")),
            ProductConfigContract.validate(files.getValue("config-release.json").toByteArray(), { files[it]?.toByteArray() }, null, null),
        )
    }

    @Test
    fun changedOrMalformedPartsAreFound() {
        // Overwrites the second-to-last byte with 2, so the part no longer matches its sha256 pin.
        val goals = File(dir, "goals.json").readBytes().also { it[it.size - 2] = '2'.code.toByte() }
        assertEquals(
            listOf(ConfigFinding("CFG_HASH", "goals.json#", "error", "sha256 mismatch")),
            ProductConfigContract.validate(release, files(mapOf("goals.json" to goals)), null, null),
        )
        // A part that matches its pin but lacks a member the contract reads fails its schema.
        val flags = """{"schema":"feature-flags-1","version":1}""".toByteArray()
        val rel = JSONObject(String(release))
        val pins = rel.getJSONArray("contains")
        for (i in 0 until pins.length()) pins.getJSONObject(i).takeIf { it.getString("path") == "feature-flags.json" }
            ?.put("sha256", com.ixdevia.student.spike.learn.bookdata.CanonJson.sha256Hex(flags))
        rel.put("configReleaseId", ProductConfigContract.releaseId(rel))
        assertEquals(
            listOf(ConfigFinding("CFG_SCHEMA", "feature-flags.json#/flags", "error", "required")),
            ProductConfigContract.validate(rel.toString().toByteArray(), files(mapOf("feature-flags.json" to flags)), null, null),
        )
    }
}
