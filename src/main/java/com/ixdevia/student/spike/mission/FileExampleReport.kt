/*
 * Builds a queued report about an example card, files it through the repository, then flips the
 * caller's reported flag. The release and index ids come from the first loaded paper whose index
 * has an entry for freshKey. If no paper matches, the release id falls back to the first paper's,
 * or to empty when no papers are loaded, while the index id stays null.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.runtime.MutableState
import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.learn.store.Report
import com.ixdevia.student.spike.learn.store.ReportTarget
import com.ixdevia.student.spike.ui.report.ReportKind
import java.util.UUID

/**
 * File a queued report about an example card, tied to the paper whose index holds the card.
 */
internal suspend fun fileExampleReport(
    repo: LearningRepository,
    snap: LearningSnapshot,
    kind: ReportKind,
    q: QKey,
    note: String?,
    freshKey: String,
    reported: MutableState<Boolean>,
) {
    // A fresh random UUID per call, so filing twice creates two separate reports.
    val reportId = UUID.randomUUID().toString()
    repo.fileReport(
        Report(
            reportId = reportId,
            createdAt = snap.now,
            appVersion = BuildConfig.VERSION_NAME,
            releaseId = snap.papers.firstOrNull { it.index.entry(freshKey) != null }?.paper?.releaseId
                ?: snap.papers.firstOrNull()?.paper?.releaseId.orEmpty(),
            indexId = snap.papers.firstOrNull { it.index.entry(freshKey) != null }?.index?.indexId,
            kind = kind.code,
            target = ReportTarget(ExampleCards.target(q)),
            surface = "virtual-book",
            note = note,
            state = "queued",
        ),
    )
    // Set only after fileReport returns; if it throws, the flag keeps its old value.
    reported.value = true
}
