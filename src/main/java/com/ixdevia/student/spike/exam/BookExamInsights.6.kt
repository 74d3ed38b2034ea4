package com.ixdevia.student.spike.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.engine.Calibration
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.clean.ExamHero
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.theme.Bl

@Composable
fun BookCalibrationContent(navigator: Navigator, repository: LearningRepository, snapshot: LearningSnapshot) {
    val colors = Bl.colors
    // Today is recomputed only when the snapshot's clock moves, so day labels stay stable between
    // ticks.
    val today = remember(snapshot.now) { ExamData.today(repository) }
    val config = snapshot.configOf()
    val report = snapshot.derived.calibration
    val events = ExamData.events(snapshot)
    // The penalty is read from the MCQ format's rules for this profile and config.
    val penaltyValue = BookExam.penaltyValue(BookExam.penalty(BookExam.rules(config, snapshot.profile).format(ExamFormat.MCQ.code)))
    // The advice basis is rebuilt only when the events or the penalty value change, not on every
    // recomposition.
    val basis = remember(events, penaltyValue) {
        BookExam.adviceBasis(
            events,
            penaltyValue,
        )
    }
    // Advice takes the penalty carried in the basis, so the text and the verdict use the same
    // value the basis was built from.
    val advice = Calibration.advice(report, basis.penalty)

    Column(Modifier.fillMaxSize().background(colors.canvas).testTag("exam-calibration")) {
        ExamTopBar(
            title = "আত্মবিশ্বাসের হিসাব",
            onBack = { navigator.pop() },
            chips = listOf("পরীক্ষা"),
        )
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            PageColumn {
                ExamMeta(
                    "যখন ‘নিশ্চিত’ বা ‘আন্দাজ’ বলো, তখন আসলে কতটা ঠিক হয় তার হিসাব। মডেল টেস্ট, রিভিশন আর টাইপ অনুশীলন থেকে গোনা।",
                    modifier = Modifier.testTag("calibration-intro"),
                )
                ExamHero(modifier = Modifier.testTag("calibration-hero"), content = calibrationHero(report, colors))
                // The count is sure plus guess answers, the same set the report was built from.
                ExamMeta(
                    "${ExamText.n(report.sure.n + report.guess.n)}টি উত্তর থেকে · ঝাঁঝরা করা, যাচাই রাউন্ড, হিন্ট নেওয়া আর নিজে মিলিয়ে দেওয়া উত্তর বাদে",
                    modifier = Modifier.testTag("calibration-from"),
                )

                Column {
                    ExamRow(
                        title = "নেগেটিভ মার্কিংয়ে আন্দাজ করবে?",
                        sub = Calibration.adviceText(advice, basis.penalty),
                        trailing = ExamZeroSlot,
                        showDivider = report.hypercorrectionsV2.isNotEmpty(),
                        tag = "calibration-advice",
                        subTag = "calibration-advice-text",
                    )
                    if (report.hypercorrectionsV2.isNotEmpty()) {
                        ExamSectionLabel("নিশ্চিত থেকে ভুল হয়েছিল", Modifier.padding(top = 12.dp))
                        report.hypercorrectionsV2.forEachIndexed { index, event ->
                            // Answers without a cell id are looked up in the loaded papers' index.
                            val cellId = event.cellId
                                ?: snapshot.papers.firstNotNullOfOrNull { it.index.entry(event.q.freshKey)?.first?.cellId }
                            val cell = cellId?.let { snapshot.course.cell(it) }
                            val topicId = cell?.topicId
                            // A missing cell or an empty title falls back to the section heading
                            // text, so a row never shows a blank title.
                            val title = cellId?.let { BookExam.cellTitle(snapshot.course, config, it) }?.ifEmpty { null }
                                ?: "নিশ্চিত থেকে ভুল হয়েছিল"
                            val topic = topicId?.let { snapshot.course.topic(it) }?.title
                            ExamRow(
                                title = title,
                                sub = listOfNotNull(ExamText.dayLabel(event.day, today), topic).joinToString(" · "),
                                trailing = CalibrationDotSlot,
                                onClick = if (topicId != null && cellId != null) {
                                    { navigator.push(Route.TopicBoard(topicId, cellId)) }
                                } else {
                                    null
                                },
                                showDivider = index < report.hypercorrectionsV2.lastIndex,
                                tag = "calibration-hyper-${event.id}",
                                contentDescription = "$title, ${ExamText.dayLabel(event.day, today)}। বোর্ডে টাইপটা দেখো",
                            )
                        }
                    }
                }
            }
        }
    }
}
