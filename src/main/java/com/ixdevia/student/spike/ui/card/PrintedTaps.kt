package com.ixdevia.student.spike.ui.card

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * Maps a scanned card URL back to the intent it was printed with, or null
 * for anything that is not an affordance printed on this card version.
 *
 * A taken intent is only the KIND plus its decoded VALUES — never the
 * encoded target. A value is accepted only when it is a member of the
 * selection built from the current card via `of`, never from the url, so
 * we cannot be tricked into trusting a value the card did not print.
 */
object PrintedTaps {

    private const val PREFIX = "/printed/"

    /**
     * The one segment grammar we accept at each position — a RAW grammar
     * with percent KEPT whole: the listed literal chars (incl. `~`) and
     * `%XX` triplets only. A raw `+` is rejected outright. No URL library
     * decodes before us.
     */
    private val RAW_SEGMENT = Regex("(?:[A-Za-z0-9_.!~*'()-]|%[0-9A-Fa-f]{2})+")

    fun parse(url: String, currentJson: String): PrintedTap? =
        parse(url, PrintedTargets.of(currentJson))

    internal fun parse(url: String, t: PrintedTargets): PrintedTap? {
        // A string that java.net.URI cannot parse throws, and runCatching turns that into null, so
        // malformed input is never a tap.
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (!CardTapValidator.sameOrigin(uri)) return null
        if (uri.rawFragment != null) return null
        // Structure is read from the RAW path, never the decoded one.
        val raw = uri.rawPath ?: return null
        if (!raw.startsWith(PREFIX)) return null
        // split always yields at least one element, so segs[0] exists. A bare "/printed/" gives
        // kind "", and a trailing slash gives an empty value that decode rejects.
        val segs = raw.substring(PREFIX.length).split('/')
        // The kind is compared undecoded, so a percent-encoded kind matches no branch and resolves
        // to null.
        val kind = segs[0]
        // The kind is literal ASCII; its values are decoded (UTF-8
        // strict, single-decode, never '+'-as-space).
        val vals = segs.drop(1).map { decode(it) ?: return null }
        val rawQuery = uri.rawQuery
        // The query is part of the address only on a reveal part tap;
        // any other kind carrying one is some other page.
        if (rawQuery != null && kind != "reveal") return null
        // This is null for zero values and for two or more, so single-value kinds reject both.
        val one = vals.singleOrNull()
        return when (kind) {
            "chip" -> if (vals.size == 2 && (vals[0] to vals[1]) in t.chips)
                PrintedTap.Chip(vals[0], vals[1]) else null
            // A single value is an option only when the current card
            // inhabits the selection — a stale card resolves to nothing
            // rather than to a wrong answer.
            "option" -> one?.takeIf { it in t.options }?.let(PrintedTap::Option)
            "reveal" -> {
                val part = one ?: return null
                val parts = t.reveal[part] ?: return null // not revealable NOW
                if (rawQuery == null) PrintedTap.Reveal(part, null) // whole: bare
                else parts(rawQuery)?.takeIf(parts::containsAll)?.let { PrintedTap.Reveal(part, it) }
            }
            "line" -> one?.takeIf { it in t.lines }?.let(PrintedTap::Line)
            "section" -> one?.takeIf { it in t.sections }?.let(PrintedTap::Section)
            "report" -> one?.takeIf { it in t.report }?.let(PrintedTap::Report)
            "source" -> one?.takeIf { it in t.source }?.let(PrintedTap::Source)
            "open" -> one?.takeIf { it in t.open }?.let(PrintedTap::Open)
            "more" -> if (vals.isEmpty() && t.more) PrintedTap.More else null
            "solution-next" -> if (vals.isEmpty() && t.solutionNext) PrintedTap.SolutionNext else null
            else -> null
        }
    }

    /** Reads a `parts=` query into distinct decoded names; null if malformed, empty or repeated. */
    private fun parts(query: String): List<String>? {
        if (!query.startsWith("parts=")) return null
        // Here '&' and '=' fail the segment grammar, so "parts=a&x=b" is null rather than a
        // partial list.
        val list = query.removePrefix("parts=").split(',').map(::decode).map { it ?: return null }
        return list.takeIf { it.isNotEmpty() && it.toSet().size == list.size }
    }

    /** RAW -> decoded value; null on any grammar or encoding fault. */
    internal fun decode(raw: String): String? {
        // The grammar guarantees that every '%' has two hex digits after it, so the substring
        // below stays in bounds.
        if (!RAW_SEGMENT.matches(raw)) return null
        // One decode pass only: a producer-encoded '%' arrives as the
        // genuine content token %25, so bytes are copied verbatim and a
        // '%' in the output is literal content, never re-readable.
        val out = ByteArrayOutputStream(raw.length)
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            // For example, "%C3%A9" writes bytes C3 A9, which decode to "é". "%2541" yields the
            // literal "%41".
            if (c == '%') { out.write(raw.substring(i + 1, i + 3).toInt(16)); i += 3 }
            else { out.write(c.code); i += 1 }
        }
        // Malformed or unmappable UTF-8 is rejected — never
        // repaired to a replacement character.
        val text = try {
            // A new decoder is made on each call because a CharsetDecoder keeps state between
            // uses.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(out.toByteArray()))
                .toString()
        } catch (e: CharacterCodingException) {
            null
        }
        return text?.takeIf(String::isNotEmpty)
    }
}
