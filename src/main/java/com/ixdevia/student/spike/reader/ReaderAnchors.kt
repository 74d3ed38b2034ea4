package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MapResolver
import com.ixdevia.student.spike.learn.store.AnchorStore
import com.ixdevia.student.spike.learn.store.AnchorView
import com.ixdevia.student.spike.learn.store.SavedAnchor

// Bookmark and resume anchors, as pure functions over the anchor store.
object ReaderAnchors {

    /**
     * Stored as the anchor kind; latestResume and bookmarks match these exact strings, so renaming
     * them hides anchors already saved.
     */
    const val RESUME = "resume"
    const val BOOKMARK = "bookmark"
    /**
     * Ids are cut to this many characters, so two ids sharing their first 300 characters become
     * the same id.
     */
    private const val MAX_ID = 300

    // The one resume anchor per book edition.
    fun resumeId(bookId: String, editionId: String): String =
        "$RESUME~$bookId~$editionId".take(MAX_ID)

    // One anchor over a page's marked lines: the refs on that page are kept,
    // the hash is taken over the lines they point to.
    fun make(
        kind: String,
        anchorId: String,
        page: ShelfPage,
        refs: List<LineRef>,
        lines: List<Line>,
        now: Long,
        createdAt: Long = now,
    ): SavedAnchor {
        // Refs on other pages are dropped, and at most 200 are kept, in input order.
        val pageRefs = refs.filter { it.pageId == page.pageId }
            .take(200)
        // A set keeps the membership test per line constant-time.
        val onPage = pageRefs.toSet()
        // Only lines behind the kept refs enter the hash; lines beyond the 200 cap are left out.
        val textLines = lines.filter { it.ref in onPage }
        // The revision falls back to 1 when the page is absent and is never stored below 1.
        return SavedAnchor(
            anchorId = anchorId.take(MAX_ID),
            kind = kind,
            releaseId = page.paper.paper.releaseId,
            bookId = page.stub.bookId,
            editionId = page.stub.editionId,
            pageId = page.pageId,
            pageRevision = (page.page?.revision ?: 1).coerceAtLeast(1),
            lineRefs = pageRefs,
            null,
            textHash = AnchorStore.textHash(textLines),
            null,
            createdAt = createdAt,
            updatedAt = now,
        )
    }

    // Open: resolve the anchor onto the current page lines. toEditionId is the
    // edition to move to, or null (or the stored edition) to stay. The page to
    // open is that of the first resolved ref; without one, the stored page for
    // an "ok" or "removed" status.
    fun open(a: SavedAnchor, maps: MapResolver, toEditionId: String?): AnchorOpening {
        // Asking for the stored edition counts as staying, so migrate gets null rather than the
        // same edition id.
        val target = if (toEditionId != null && toEditionId != a.editionId) toEditionId else null
        val m = AnchorStore.migrate(a, maps, target)
        val view = AnchorView(a, m.status, m.refs)
        val banner = this.banner(view.status)
        val landRef = view.refs.firstOrNull()
        // A resolved ref wins; otherwise only "ok" and "removed" fall back to the stored page, and
        // any other status opens no page.
        val page = landRef?.pageId ?: if (view.status == "ok" || view.status == "removed") {
            a.pageId
        } else {
            null
        }
        return AnchorOpening(view, page, view.refs, banner, target)
    }

    /**
     * Any other status, including "ok", shows no banner.
     */
    fun banner(status: String): AnchorBanner? = when (status) {
        "changed" -> AnchorBanner.CHANGED
        "removed" -> AnchorBanner.REMOVED
        "unresolved" -> AnchorBanner.UNRESOLVED
        else -> null
    }

    /**
     * The when is exhaustive, so a new AnchorBanner value must get a caption here.
     */
    fun bannerText(b: AnchorBanner): String = when (b) {
        AnchorBanner.CHANGED -> "\u09b2\u09c7\u0996\u09be \u09ac\u09a6\u09b2\u09c7\u099b\u09c7"
        AnchorBanner.REMOVED -> "\u09a8\u09a4\u09c1\u09a8 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3\u09c7 \u098f\u0987 \u0985\u0982\u09b6 \u09a8\u09c7\u0987"
        AnchorBanner.UNRESOLVED -> "\u098f\u0987 \u099c\u09be\u09df\u0997\u09be\u099f\u09be \u0986\u09b0 \u0996\u09c1\u0981\u099c\u09c7 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be"
    }

    // The newest resume anchor (optionally only for this book).
    fun latestResume(
        all: List<SavedAnchor>,
        bookId: String? = null,
    ): SavedAnchor? = all
        .filter { it.kind == RESUME && (bookId == null || it.bookId == bookId) }
        .maxByOrNull { it.updatedAt }

    // Bookmarks, newest first.
    fun bookmarks(all: List<SavedAnchor>): List<SavedAnchor> =
        all.filter { it.kind == BOOKMARK }.sortedByDescending { it.updatedAt }
}
