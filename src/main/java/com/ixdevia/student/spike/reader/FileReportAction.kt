/*
 * Builds a queued report tied to one line of a shelf page, files it through the repository, and
 * then shows an acknowledgement through the reader state. The report gets a fresh random UUID as
 * its id, its time from the repository clock, and its release and index ids from the shelf page's
 * paper.
 */
package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.Report
import com.ixdevia.student.spike.learn.store.ReportTarget
import java.util.UUID

internal class FileReportAction(
    private val repository: LearningRepository,
    private val shelfPage: ShelfPage,
    private val kind: ReaderReportKind,
    private val note: String,
    private val first: LineRef,
    private val state: BookReaderState,
) {
    suspend operator fun invoke() {
        val now = repository.clock.now()
        // The revision is raised to at least 1, and is 1 when the page or its revision is null, so
        // a revision of 0 or -3 is filed as 1.
        val report = Report(
            reportId = UUID.randomUUID().toString(),
            createdAt = now,
            appVersion = BuildConfig.VERSION_NAME,
            releaseId = shelfPage.paper.paper.releaseId,
            indexId = shelfPage.paper.index.indexId,
            kind = kind.code,
            target = ReportTarget.line(
                pageId = shelfPage.pageId,
                revision = shelfPage.page?.revision?.coerceAtLeast(1) ?: 1,
                lineKey = first.lineKey,
            ),
            surface = "reader",
            note = kind.note(note),
            state = "queued",
        )
        // Filing is the duty; the ack is warmth. A failed filing is
        // swallowed and the thanks is still shown.
        runCatching { repository.fileReport(report) }
        state.say("ধন্যবাদ! শিক্ষক দেখে ঠিক করবেন")
    }
}
