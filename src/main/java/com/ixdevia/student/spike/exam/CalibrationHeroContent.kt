package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ixdevia.student.spike.learn.engine.CalibrationReport
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.theme.BlColors

/** Hero sub-row: the nischit / andaaj bars + verdict. */
@Composable
internal fun ColumnScope.CalibrationHeroContent(report: CalibrationReport, colors: BlColors) {
    // Sure row comes first, then guess. Each row derives both its percent and its bar text from
    // the same report value, so the two always match.
    CalibBar("নিশ্চিত", ExamClean.percent(report.sure), ExamText.sureBar(report.sure), "calibration-sure")
    CalibBar("আন্দাজ", ExamClean.percent(report.guess), ExamText.guessBar(report.guess), "calibration-guess")
    // The verdict is plain body text in the main text colour.
    ExamMeta(
        text = ExamClean.calibrationVerdict(report),
        modifier = Modifier.testTag("calibration-verdict"),
        color = colors.textMain,
    )
}
