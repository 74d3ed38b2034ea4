/*
 * Builds a report with a random UUID, the repository's clock time, the build version name, the
 * paper's release and index ids, a JSON target from the question key, and state queued.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.material3.SnackbarHostState
import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.Report
import com.ixdevia.student.spike.learn.store.ReportTarget
import com.ixdevia.student.spike.ui.report.ReportCopy
import com.ixdevia.student.spike.ui.report.ReportKind
import java.util.UUID

/** Reports the current bank question, then confirms with a snackbar. */
internal suspend fun submitBankReport(
  q: QKey?,
  repo: LearningRepository,
  paper: LoadedPaper,
  kind: ReportKind,
  note: String?,
  snackbar: SnackbarHostState,
) {
  // With no question key nothing is filed, yet the confirmation snackbar below still shows.
  if (q != null) {
    repo.fileReport(
      Report(
        reportId = UUID.randomUUID().toString(),
        createdAt = repo.now(),
        appVersion = BuildConfig.VERSION_NAME,
        releaseId = paper.paper.releaseId,
        indexId = paper.index.indexId,
        kind = kind.code,
        target = ReportTarget(BankReport.targetJson(q)),
        surface = "bank",
        note = note,
        state = "queued",
      ),
    )
  }
  // showSnackbar suspends until the snackbar is dismissed or times out, so this function returns
  // only afterwards.
  snackbar.showSnackbar(ReportCopy.confirmation())
}
