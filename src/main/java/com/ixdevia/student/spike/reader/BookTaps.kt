package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef
import java.net.URI

/**
 * The learn page must never reach anything the app did not enumerate first.
 * The one degree of freedom a page has is the URL it navigates to, so
 * [BookTargets] spells out every id the app serves this session and [BookTaps]
 * parses a URL to a typed tap, or to null, in which case nothing is accepted.
 */
object BookTaps {

    const val ORIGIN = "https://appassets.androidplatform.net"
    const val PAGE_URL = "$ORIGIN/assets/web/book/reader.html"

    private const val MORE = "/book/more"
    private const val REVEAL_ALL = "/book/reveal-all"

    // A line reference: page id, an encoded `#` (%23), then the line id.
    private const val REF = """([A-Za-z0-9._-]{1,200})%23([A-Za-z0-9._~-]{1,200})"""

    private val LINE = Regex("""/book/line/$REF""")
    private val SELECT = Regex("""/book/select/$REF/$REF""")
    // A chain of group ids joined by `.`, each `g` plus up to four digits.
    private val REVEAL = Regex("""/book/reveal/(g[0-9]{1,4}(?:\.g[0-9]{1,4}){0,199})""")
    private val CHECK = Regex("""/book/topic/([A-Za-z0-9._-]{1,120})""")
    private val BANK = Regex("""/book/bank/([A-Za-z0-9._-]{1,120})""")
    private val NEXT_TOPIC = Regex("""/book/next/([A-Za-z0-9._-]{1,120})""")
    private val AT = Regex("""/book/at/$REF""")
    private val PAGE_AT = Regex("""/book/page-at/([A-Za-z0-9._-]{1,200})""")
    private val TRY = Regex("""/book/try/([A-Za-z0-9._-]{1,120})""")
    private val REVEAL_ALL_ON = Regex("""/book/reveal-all/([A-Za-z0-9._-]{1,200})""")
    private val CHROME = Regex("""/book/chrome/(show|hide|toggle)""")
    // Only an opaque handle, plus the control that opened it:
    // op ∈ {chip, marker, endcard, scan}.
    private val RES = Regex("""/book/res/(chip|marker|endcard|scan)/(res-[a-z0-9]{10})""")
    // A pick handle, prefixed rc-, rm- or rt-.
    private val RES_PICK = Regex("""/book/res-pick/(r[cmt]-[A-Za-z0-9._~-]{1,200})""")
    private val RES_TOPIC = Regex("""/book/res-topic/([A-Za-z0-9._-]{1,120})""")
    // The only fixed assets the reader may load.
    private val ASSETS = setOf(
        "/assets/web/book/reader.html",
        "/assets/web/book/reader.js",
        "/assets/web/book/reader.css",
        "/assets/web/katex/katex.min.js",
        "/assets/web/katex/katex.min.css",
        "/assets/web/fonts/NotoSerifBengali.ttf",
    )
    // KaTeX's woff2 fonts, and nothing outside that directory.
    private val KATEX_FONT = Regex("""/assets/web/katex/fonts/[A-Za-z0-9_.-]{1,80}\.woff2""")

    // Media the reader displays: a scan, or a figure crop.
    private val SCAN = Regex("""/book/scan/([A-Za-z0-9._-]{1,200})""")
    private val FIGURE = Regex("""/book/figure/([A-Za-z0-9._-]{1,200})/([A-Za-z0-9._~-]{1,200})""")

    /**
     * For example, pageUrl(true) gives `$PAGE_URL?dark=1`. parse refuses it for the query, but
     * isAllowedAsset checks only the path, so the page can still load.
     */
    fun pageUrl(dark: Boolean): String = "$PAGE_URL" + "?dark=" + (if (dark) 1 else 0)

    /** https to the app-assets host, no port games, no userinfo — or nothing. */
    private fun trusted(url: String): java.net.URI? = try {
        val uri = java.net.URI(url)
        // Port -1 means no explicit port, so even `:443` is refused. Scheme and host are compared
        // as exact strings, so a differently cased spelling is refused too. The host is written
        // out here apart from ORIGIN, so the two must be kept equal.
        if (uri.scheme != "https" || uri.host != "appassets.androidplatform.net" || uri.port != -1 || uri.rawUserInfo != null) null else uri
    } catch (_: Throwable) {
        null
    }

    /**
     * Parse a reader-launched navigation into a tap, or null for anything foreign,
     * off-grammar, unknown, or unauthorized. Queries and fragments are rejected
     * outright — every accepted path has exactly its literal spelling.
     */
    fun parse(url: String, t: BookTargets): BookTap? {
        val uri = trusted(url) ?: return null
        if (uri.rawQuery != null || uri.rawFragment != null) return null
        // rawPath keeps percent-escapes, so a line ref's `%23` is matched literally here. A
        // decoded path would turn it into `#`, and REF would no longer match.
        val path = uri.rawPath ?: return null
        // Every pattern has its own first segment after `/book/`, and matchEntire anchors both
        // ends, so at most one branch can match any path.
        LINE.matchEntire(path)?.let {
            val ref = it.refOf(1)
            if (ref.value !in t.lines) return null
            return BookTap.Line(ref)
        }
        SELECT.matchEntire(path)?.let {
            val anchor = it.refOf(1)
            val focus = it.refOf(3)
            // Both lines live, and on the same page.
            if (anchor.value !in t.lines || focus.value !in t.lines ||
                anchor.pageId != focus.pageId
            ) {
                return null
            }
            return BookTap.Select(anchor, focus)
        }
        if (path == REVEAL_ALL) return if (t.revealAll) BookTap.RevealAll else null
        if (path == MORE) return if (t.more) BookTap.More else null
        REVEAL.matchEntire(path)?.let {
            // The regex caps the chain at 200 ids. For example, `g1.g12` splits to ["g1", "g12"].
            val groupIds = it.groupValues[1].split('.')
            // Occurrences, not just set-membership: a repeated group is rejected,
            // and every group must be one the app serves.
            if (groupIds.size != groupIds.toSet().size || !groupIds.all { g -> g in t.groups }) {
                return null
            }
            // A single group is a plain reveal, a chain reveals them all.
            return if (groupIds.size == 1) BookTap.Reveal(groupIds[0]) else BookTap.RevealMany(groupIds)
        }
        CHECK.matchEntire(path)?.let {
            val topic = it.groupValues[1]
            return if (topic in t.checks) BookTap.TopicCheck(topic) else null
        }
        BANK.matchEntire(path)?.let {
            val topic = it.groupValues[1]
            return if (topic in t.banks) BookTap.TopicBank(topic) else null
        }
        NEXT_TOPIC.matchEntire(path)?.let {
            val topic = it.groupValues[1]
            return if (topic in t.nexts) BookTap.NextTopic(topic) else null
        }
        PAGE_AT.matchEntire(path)?.let {
            val page = it.groupValues[1].takeIf { p -> p in t.scanPages } ?: return null
            return BookTap.PageAt(page)
        }
        AT.matchEntire(path)?.let {
            val ref = it.refOf(1)
            if (ref.value !in t.lines) return null
            return BookTap.At(ref)
        }
        TRY.matchEntire(path)?.let {
            val cq = it.groupValues[1]
            return if (cq in t.tries) BookTap.Try(cq) else null
        }
        REVEAL_ALL_ON.matchEntire(path)?.let {
            val page = it.groupValues[1].takeIf { p -> p in t.revealPages } ?: return null
            return BookTap.RevealAllOn(page)
        }
        CHROME.matchEntire(path)?.let {
            // No target set is consulted here. The regex alone limits the value to show, hide or
            // toggle.
            return BookTap.Chrome(it.groupValues[1])
        }
        RES.matchEntire(path)?.let {
            val kind = it.groupValues[1]
            val handle = it.groupValues[2]
            if (handle !in t.res) return null // never served this session
            return BookTap.Resource(handle, kind)
        }
        RES_PICK.matchEntire(path)?.let {
            val handle = it.groupValues[1]
            val ids = t.resPicks[handle] ?: return null // never served
            // An empty id list is refused, so a ResourcePick always carries at least one
            // id.
            if (ids.isEmpty()) return null
            return BookTap.ResourcePick(handle, ids)
        }
        RES_TOPIC.matchEntire(path)?.let {
            val topic = it.groupValues[1]
            return if (topic in t.resTopics) BookTap.ResourceTopic(topic) else null
        }
        return null
    }

    /**
     * Each REF adds two groups, page id then line id. So refOf(i) reads groups i and i+1, and
     * SELECT's second ref starts at group 3.
     */
    private fun MatchResult.refOf(i: Int) = LineRef.of(groupValues[i], groupValues[i + 1])

    fun isAllowedAsset(url: String): Boolean {
        val uri = trusted(url) ?: return false
        val path = uri.rawPath ?: return false
        // No `..`, no backslashes, no percent-encoding anywhere in the path:
        // assets have plain names, and nothing encoded may reach the filesystem.
        if (path.contains("..") || path.contains('\\') || path.contains('%')) return false
        return path in ASSETS || KATEX_FONT.matches(path)
    }

    /**
     * Parse a reader-launched MEDIA URL (a scan image or figure crop) to
     * `(resourceId, figurePart)`, or null for anything foreign, off-grammar, or
     * not listed in [t]. Paths only — a query or fragment is refused.
     */
    fun media(url: String, t: BookTargets): Pair<String, String?>? {
        val uri = trusted(url) ?: return null
        if (uri.rawQuery != null || uri.rawFragment != null) return null
        val path = uri.rawPath ?: return null
        // Membership is tested on the exact raw path first. The regexes below only split an
        // already listed path into its parts.
        if (path !in t.media) return null
        SCAN.matchEntire(path)?.let { return it.groupValues[1] to null }
        // A figure path has two segments, the resource id then the figure part. A scan path has
        // one, and its part is null.
        FIGURE.matchEntire(path)?.let { return it.groupValues[1] to it.groupValues[2] }
        return null
    }
}
