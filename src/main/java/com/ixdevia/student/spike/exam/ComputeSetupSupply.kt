package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.app.ExamSetupExtras
import com.ixdevia.student.spike.learn.config.Goal
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamSource
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot

/**
 * Derives the supply snapshot for the current setup selection. It returns a value rather
 * than writing state. For MCQ with a non-empty selection the eligible count is narrowed
 * to the ids allowed by [BookExam.onlyIds].
 */
internal fun computeSetupSupply(
    repo: LearningRepository,
    format: ExamFormat,
    snapshot: LearningSnapshot,
    goal: Goal,
    chosen: List<String>,
    paperId: String?,
    source: ExamSource,
    extras: ExamSetupExtras,
): SetupSupply {
    val driver = repo.examDriver()
    val config = BookExam.config(
        topics = chosen,
        count = 1,
        timer = false,
        source = source,
        extras = extras,
        paperId = paperId,
    )
    // An empty selection yields 0 without consulting the driver, so BookExam.supply only ever sees
    // a non-empty selection.
    val supply = if (chosen.isEmpty()) 0 else BookExam.supply(driver, format, config)
    // Non-MCQ formats, and MCQ with nothing chosen, report the plain supply as eligible, so an
    // empty selection gives 0 for both counts.
    val eligMcq = if (format != ExamFormat.MCQ || chosen.isEmpty()) {
        supply
    } else {
        // The bank ids are passed as a lambda rather than computed here.
        val onlyIds = BookExam.onlyIds(
            source, snapshot.papers, goal, paperId,
        ) { bankIdsFor(snapshot, extras, repo) }
        BookExam.eligibleMcq(snapshot.papers, chosen, onlyIds)
    }
    return SetupSupply(supply, eligMcq)
}

private fun bankIdsFor(
    snapshot: LearningSnapshot,
    extras: ExamSetupExtras,
    repository: LearningRepository,
): Set<String> {
    // Papers for which queryEngine returns null are skipped, so their ids never reach bankIds.
    val engines = snapshot.papers.mapNotNull { loaded ->
        repository.queryEngine(loaded.paper.paperId)
    }
    return BookExam.bankIds(engines, extras.filtersJson)
}
