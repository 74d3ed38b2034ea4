package com.ixdevia.student.spike.crossbook

import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.store.Report
import com.ixdevia.student.spike.learn.store.ReportTarget
import com.ixdevia.student.spike.ui.report.ReportCopy
import com.ixdevia.student.spike.ui.report.ReportKind

/** Issue reports for the cross-book surfaces. Builds store.Report
 *  records scoped by item, tagged with the surface they were filed from
 *  through the `location` field, and queued. */
object CrossBookReports {

    /** `location` value for reports filed from an alternate. */
    const val SURFACE_ALTERNATES = "alternates"

    /** `location` value for reports filed from the virtual book. */
    const val SURFACE_TOPIC = "virtual-book"

    /** The report kinds these surfaces offer. */
    val KINDS = listOf(
        ReportKind.Text,
        ReportKind.Link,
        ReportKind.Rights,
        ReportKind.Other,
    )

    /** Neutral target label from the loaded paper: the book title, with
     *  the page when one is known. */
    fun targetLabel(lp: LoadedPaper?, itemId: String): String {
        // Without a paper or a known item, a generic prompt is shown instead of a target.
        val paper = lp ?: return "ভুল মনে হচ্ছে?"
        val item = paper.paper.items[itemId] ?: return "ভুল মনে হচ্ছে?"
        // bookTitle falls back to the raw bookId when the book has no title.
        val book = CrossBookData.bookTitle(paper, item.chapter.bookId)
        // The page comes from the item's first line. An item with no lines gives an empty page, so
        // the label is the book title alone.
        val page = CrossBookData.page(paper, item.lines.firstOrNull())
        return if (page.isNotEmpty()) ReportCopy.pageTarget(book, page) else book
    }

    /**
     * Release and index ids come from lp, so lp should be the paper carrying itemId. Status always
     * starts as "queued".
     */
    fun report(
        reportId: String,
        now: Long,
        appVersion: String,
        lp: LoadedPaper,
        itemId: String,
        kind: ReportKind,
        note: String?,
        surface: String,
    ): Report = Report(
        reportId = reportId,
        createdAt = now,
        appVersion = appVersion,
        releaseId = lp.paper.releaseId,
        indexId = lp.index.indexId,
        kind = kind.code,
        target = ReportTarget.item(itemId),
        surface = surface,
        note = note,
        state = "queued",
    )

    /** The paper that carries this item, falling back to the first
     *  paper. */
    fun paperOf(papers: List<LoadedPaper>, itemId: String): LoadedPaper? =
        papers.firstOrNull { itemId in it.paper.items } ?: papers.firstOrNull()
}
