/*
 * Checks BookTaps, which turns a URL the reader page navigates to into a BookTap, or null when it
 * is refused, and which decides which assets and media the reader may load. targets builds a
 * page's BookTargets from read-state JSON. parse accepts only the lines, answer groups and actions
 * that JSON names, and only under the exact origin. The second test covers the asset allow-list
 * and the rule that a scan path must be served before media returns it.
 */
package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.ContentSet
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.index.LearnIndexContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The page's one freedom is the URL it navigates to: only what the served JSON names is a tap. */
class BookTapsTest {
    /**
     * The shelf is built over the full content set, so every chapter body is present.
     */
    private val shelf = BookShelf(listOf(LoadedPaper(ContentSet.paper(), LearnIndexContract.parse(ContentSet.indexJson), emptyMap())))
    private val o = BookTaps.ORIGIN

    /** A page's read-state JSON in the shape BookPageJson writes: its lines, then an answer chip
     *  per answer-key line, and "reveal all" once two answers are hidden. */
    private fun targets(pageId: String): BookTargets {
        val page = shelf.shelfPage(pageId)!!
        val groups = shelf.answerGroups(pageId)
        // Lines that belong to an answer group are left out of the items, because they appear only
        // through their chip.
        val items = page.page!!.lines.filter { l -> groups.none { l.ref in it.refs } }
            .joinToString(",") { """{"t":"line","ref":"${it.ref.value}","runs":[]}""" }
        val chips = groups.joinToString(",") { """{"t":"answer","group":"${it.id}","label":""}""" }
        // Page 3 has two groups, g0 and g1, so revealAll is written. That is why "reveal-all"
        // parses to RevealAll below.
        val reveal = if (groups.size >= 2) ""","revealAll":{"label":""}""" else ""
        return BookTargets.of("""{"v":1,"mode":"text","blocks":[{"kind":"paragraph","key":"rest","items":[$items,$chips]}]$reveal}""")
    }

    @Test
    fun onlyServedLinesGroupsAndActionsBecomeTaps() {
        // Page 3 carries the printed answer key: two answer lines, both still hidden.
        val t = targets("phy1-proj.2026.p03")
        val line = shelf.shelfPage("phy1-proj.2026.p03")!!.page!!.lines.first { it.unit != "answer-key" }.ref
        // The "#" between page id and line key is written as %23, so it is not read as a URL
        // fragment.
        val path = line.pageId + "%23" + line.lineKey
        assertEquals(BookTap.Line(line), BookTaps.parse("$o/book/line/$path", t))
        assertEquals(BookTap.Reveal("g0"), BookTaps.parse("$o/book/reveal/g0", t))
        // Group ids joined with "." give RevealMany in that order. A repeated id such as g0.g0 is
        // refused below.
        assertEquals(BookTap.RevealMany(listOf("g0", "g1")), BookTaps.parse("$o/book/reveal/g0.g1", t))
        assertEquals(BookTap.RevealAll, BookTaps.parse("$o/book/reveal-all", t))
        // A line of another page, a repeated group, a group never served, a cross-page range.
        val other = shelf.shelfPage("phy1-proj.2026.p01")!!.page!!.lines.first().ref
        assertNull(BookTaps.parse("$o/book/line/${other.pageId}%23${other.lineKey}", t))
        assertNull(BookTaps.parse("$o/book/reveal/g0.g0", t))
        assertNull(BookTaps.parse("$o/book/reveal/g7", t))
        assertNull(BookTaps.parse("$o/book/select/$path/${other.pageId}%23${other.lineKey}", t))
        // Only the exact origin, with no query, port or fragment.
        assertNull(BookTaps.parse("$o/book/line/$path?x=1", t))
        // Writing out the https port, or using http, is refused just like a different host,
        // because only the exact origin matches.
        assertNull(BookTaps.parse("https://appassets.androidplatform.net:443/book/line/$path", t))
        assertNull(BookTaps.parse("http://appassets.androidplatform.net/book/line/$path", t))
        assertNull(BookTaps.parse("https://evil.example/book/line/$path", t))
        // Nothing on this page offers "more" (no heat key) or a resource.
        assertNull(BookTaps.parse("$o/book/more", t))
        assertNull(BookTaps.parse("$o/book/res/chip/res-a1b2c3d4e5", t))
        // Chrome actions are accepted even though the targets JSON lists none.
        assertEquals(BookTap.Chrome("toggle"), BookTaps.parse("$o/book/chrome/toggle", t))
    }

    @Test
    fun theReaderLoadsOnlyItsOwnAssetsAndServedMedia() {
        assertTrue(BookTaps.isAllowedAsset(BookTaps.pageUrl(dark = true)))
        assertTrue(BookTaps.isAllowedAsset("$o/assets/web/katex/fonts/KaTeX_Main-Regular.woff2"))
        // Only listed font types load: .woff2 passes and .ttf does not.
        assertFalse(BookTaps.isAllowedAsset("$o/assets/web/katex/fonts/KaTeX_Main-Regular.ttf"))
        // A ".." segment, a percent-encoded dot, and an asset from another web module are all
        // refused.
        assertFalse(BookTaps.isAllowedAsset("$o/assets/web/book/../learn/card.js"))
        assertFalse(BookTaps.isAllowedAsset("$o/assets/web/book/reader%2ejs"))
        assertFalse(BookTaps.isAllowedAsset("$o/assets/web/learn/card.html"))
        // The content set shows no scans, so no scan path is served for its pages.
        val t = targets("phy1-proj.2026.p01")
        assertNull(BookTaps.media("$o/book/scan/phy1-proj.2026.p01", t))
        // Once the scan path is in the media set, media returns the page id paired with null.
        val withScan = t.copy(media = setOf("/book/scan/phy1-proj.2026.p01"))
        assertEquals("phy1-proj.2026.p01" to null, BookTaps.media("$o/book/scan/phy1-proj.2026.p01", withScan))
    }
}
