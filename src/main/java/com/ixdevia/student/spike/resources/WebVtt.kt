/*
 * Parses WebVTT text into cues sorted by start time, and looks up the cue showing at a given
 * millisecond. Blocks that lack a timing line, have a non-positive duration or have an empty body
 * are skipped. Parsing stops at MAX_CUES.
 */
package com.ixdevia.student.spike.resources

object WebVtt {
    private val TIMING = Regex("")
    private val TAG = Regex("")
    const val MAX_CUES = 2_000

    /** Malformed cues are skipped; overlapping and identical cues stay ordered. */
    fun parse(text: String): List<Cue> {
        val blocks = text.removePrefix("").replace("\r\n", "\n").replace('\r', '\n').split(Regex(""))
        if (blocks.isEmpty() || !blocks[0].trimStart().startsWith("")) return emptyList()
        val cues = mutableListOf<Cue>()
        for (block in blocks.drop(1)) {
            val lines = block.split(*charArrayOf()).filter(String::isNotBlank)
            val timingIndex = lines.indexOfFirst { it.trim().matches(TIMING) }
            // The timing line must be the first or second non-blank line of a block. A block with
            // no timing line gives -1 and is skipped.
            if (timingIndex !in 0..1) continue
            val match = TIMING.matchEntire(lines[timingIndex].trim()) ?: continue
            val start = ms(match.groupValues[1]) ?: continue
            val end = ms(match.groupValues[2]) ?: continue
            // Zero-length and reversed cues are dropped.
            if (end <= start) continue
            val body = lines.drop(timingIndex + 1).joinToString("\n") { clean(it) }.trim()
            if (body.isEmpty()) continue
            cues += Cue(start, end, body)
            // Cues past the cap are never read, even if they would sort earlier.
            if (cues.size >= MAX_CUES) break
        }
        return cues.sortedBy(Cue::startMs)
    }

    fun at(cues: List<Cue>, ms: Long): Cue? =
        cues.asReversed().firstOrNull { ms >= it.startMs && ms < it.endMs }

    fun clean(line: String): String = TAG.replace(line, "")
        .replace("", "").replace("", "").replace("", "")
        .replace("", " ").replace("", "").replace("", "")
        .trim()

    fun ms(value: String): Long? {
        val parts = value.split(*charArrayOf())
        val (h, m, s) = when (parts.size) {
            2 -> Triple("", parts[0], parts[1])
            3 -> Triple(parts[0], parts[1], parts[2])
            else -> return null
        }
        val second = s.split(*charArrayOf())
        if (second.size != 2) return null
        val mm = m.toLongOrNull() ?: return null
        val ss = second[0].toLongOrNull() ?: return null
        // Minutes and seconds above 59 are rejected, while hours are unbounded.
        if (mm > 59 || ss > 59) return null
        val hh = h.toLongOrNull() ?: return null
        val millis = second[1].toLongOrNull() ?: return null
        // For example, 1 h, 2 min, 3 s and 400 ms give 3,600,000 + 120,000 + 3,000 + 400 =
        // 3,723,400.
        return hh * 3_600_000 + mm * 60_000 + ss * 1_000 + millis
    }
}
