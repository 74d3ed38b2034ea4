/*
 * Checks how BookShelf picks a PageAccess for a page, based on the book's rights and on whether
 * the page's chapter body is on the device. Each case builds a fresh shelf from the release
 * content set. A lambda patches the rights object of the first book, and the chapter 2 file can
 * optionally be made unreadable. The test then asks for the access of a page on a given day.
 */
package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.ContentSet
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.PaperParser
import com.ixdevia.student.spike.learn.index.LearnIndexContract
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** What a page may show is decided by the book's rights on the day and by whether its body is here. */
class BookShelfAccessTest {
    private val bookFile = "paper-core/book-1.json"
    private val c02 = "book-chapter/phy1-proj/2026/c02/book-content-1.json"

    /** The content set with the book's rights patched by [rights] and, when [dropC02], chapter 2 not on the phone. */
    private fun shelf(rights: (JSONObject) -> Unit = {}, dropC02: Boolean = false): BookShelf {
        // Starts from the released book JSON, so the only difference from the release is the
        // rights field a test changes.
        val book = JSONObject(File(ContentSet.releaseDir, bookFile).readText())
        rights(book.getJSONArray("books").getJSONObject(0).getJSONObject("rights"))
        val base = ContentSet.files(mapOf(bookFile to book.toString().toByteArray()))
        // With dropC02, the chapter 2 path reads as null, as if that chapter was never delivered.
        // Every other path falls through to the base set.
        val files = com.ixdevia.student.spike.learn.bookdata.PaperFiles { path -> if (dropC02 && path == c02) null else base.read(path) }
        val paper = PaperParser.parse(files, ContentSet.releaseJson)
        return BookShelf(listOf(LoadedPaper(paper, LearnIndexContract.parse(ContentSet.indexJson), emptyMap())))
    }

    /**
     * The default day is the same one the scan check below uses. The !! fails the test when the
     * shelf does not know the page id.
     */
    private fun BookShelf.accessOf(pageId: String, today: String = "2026-06-01") = access(shelfPage(pageId)!!, today)

    @Test
    fun accessFollowsTheRightsWindowTheTextRightAndThePageBody() {
        val open = shelf(dropC02 = true)
        assertEquals(PageAccess.TEXT, open.accessOf("phy1-proj.2026.p01"))
        // Chapter 2 was not delivered: its pages are known stubs without a body.
        assertEquals(PageAccess.STUB, open.accessOf("phy1-proj.2026.p04"))
        // The book's rights allow its scans.
        assertTrue(open.scanAllowed(open.shelfPage("phy1-proj.2026.p01")!!, "2026-06-01"))

        // validUntil ends on the day before the default day. So this case shows the boundary: the
        // last valid day is TEXT and the following day is EXPIRED.
        val windowed = shelf({ it.put("validUntil", "2026-05-31T23:59:59Z") })
        // Only the date part counts: the last valid day still shows, the next one does not.
        assertEquals(PageAccess.TEXT, windowed.accessOf("phy1-proj.2026.p01", "2026-05-31"))
        assertEquals(PageAccess.EXPIRED, windowed.accessOf("phy1-proj.2026.p01", "2026-06-01"))

        // reference-only rights give REFERENCE_ONLY even though the page's body is present.
        assertEquals(PageAccess.REFERENCE_ONLY, shelf({ it.put("textDisplay", "reference-only") }).accessOf("phy1-proj.2026.p01"))
        // Excerpt rights show a page without a body only through the quoted lines that exist for it.
        val excerpt = shelf({ it.put("textDisplay", "excerpt") }, dropC02 = true)
        assertEquals(PageAccess.TEXT, excerpt.accessOf("phy1-proj.2026.p01"))
        assertEquals(PageAccess.STUB, excerpt.accessOf("phy1-proj.2026.p04"))
    }
}
