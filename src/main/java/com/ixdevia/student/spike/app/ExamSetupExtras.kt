/*
 * Carries the source, filters and paper id of an exam setup route to composables through a
 * composition local.
 */
package com.ixdevia.student.spike.app

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Extras carried by [Route.ExamSetup].
 */
data class ExamSetupExtras(
    val source: String?,
    val filtersJson: String?,
    val examPaperId: String?,
)

/**
 * With no provider, readers get extras with all three fields null.
 */
val LocalExamSetupExtras = staticCompositionLocalOf {
    ExamSetupExtras(source = null, filtersJson = null, examPaperId = null)
}

fun Route.ExamSetup.extras(): ExamSetupExtras =
    ExamSetupExtras(source = source, filtersJson = filtersJson, examPaperId = examPaperId)
