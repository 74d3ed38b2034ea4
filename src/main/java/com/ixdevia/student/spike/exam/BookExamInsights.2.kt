package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamResult
import com.ixdevia.student.spike.ui.clean.ExamEyebrow
import com.ixdevia.student.spike.ui.clean.ExamHero
import com.ixdevia.student.spike.ui.clean.ExamLink
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamStat3
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.clean.ExamXpPill
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.Confetti
import com.ixdevia.student.spike.ui.theme.Bl

/** The chapter / format / day meta line.
 *  e.g. "অধ্যায় ৫ · বহুনির্বাচনী · পেপার ২" — never a system id. */
internal fun bookMetaLine(meta: BookMockMeta, today: String): String = buildString {
    // With a blank scope label the line starts at the format, with no leading separator.
    if (meta.scopeLabel.isNotBlank()) append(meta.scopeLabel).append(" · ")
    append(ExamText.formatShort(meta.format))
    append(" · ").append(ExamText.toBengaliDigits(meta.questionCount)).append(" টি প্রশ্ন")
    append(" · ").append(ExamText.dayLabel(meta.day, today))
}

/** Screen reader label for the score meter. */
internal fun bookMeterContentDescription(result: ExamResult): String {
    val fmtCount = ExamText.toBengaliDigits(result.score.max)
    val pct = ExamText.toBengaliDigits(result.score.guessWrongCount.takeIf { false }
        ?: ExamText.percent(result.score))
    // Spell out what the number means — first reader of the score is young.
    return "নম্বর মিটার: $fmtCount-এর মধ্যে মোটের ${pct}%"
}

/** The score line a screen reader reads first. */
internal fun bookScoreLine(result: ExamResult): String {
    val s = result.score
    val raw = ExamText.toBengaliDigits(s.raw)
    val maxTotal = ExamText.toBengaliDigits(s.max)
    // Book results read as "raw correct out of max". Every other result reads as "raw out of max
    // marks".
    return if (ExamText.isBook(result)) "$maxTotal-এর মধ্যে $raw সঠিক"
    else "${ExamText.toBengaliDigits(s.max)} নম্বরের মধ্যে $raw"
}

/** The calm lift token for a bar, by its fill fraction — a quiet gain line:
 *  partial fills tint mint, a full bar glows streak amber. Pure, JVM-testable. */
internal fun lift(fraction: Float, tok: BookMasteryTokens): Color = when {
    // The full-bar check must come first, so a fraction of exactly 1 or above glows amber rather
    // than mint. Zero and negative fractions fall through to the plain surface.
    fraction >= 1f -> tok.amberLift
    fraction > 0f -> tok.mintLift
    else -> tok.surfaceAlt
}

/** Confetti tier for how celebrated [result]'s blaze should feel. Pure, jvm-tested. */
internal fun confettiTierFor(result: ExamResult): ConfettiTier {
    // A practice-only result never celebrates. This check runs before the percent is computed, so
    // even a perfect practice score gets no confetti.
    if (result.reason == "practice-only") return ConfettiTier.NONE
    val percent = ExamClean.percent(result)
    return when {
        // The tiers are inclusive lower bounds: 90 and above is BIG, 70 to 89 is MED, and anything
        // under 70 is NONE. For example, 89 gives MED and 69 gives NONE.
        percent >= 90 -> ConfettiTier.BIG
        percent >= 70 -> ConfettiTier.MED
        else -> ConfettiTier.NONE
    }
}

/** The score hero: chapter/format/day eyebrow + big score + breakdown + reason
 *  meta lines, with a result-ready confetti burst on first open. */
@Composable
private fun ScoreHero(
    result: ExamResult,
    meta: BookMockMeta,
    today: String,
    xp: Int,
    fresh: Boolean,
    onBelowZero: () -> Unit,
) {
    val colors = Bl.colors
    val score = result.score
    val belowZero = ExamText.belowZero(result)
    val fraction = bookMeterFraction(result)
    // This counter is the Confetti trigger. At 0 no burst has been fired yet.
    var burst by remember { mutableIntStateOf(0) }

    // Celebrate once, on the first entry into this fresh result. Keyed on
    // examId so the effect restarts only for a different result.
    LaunchedEffect(result.examId) {
        // burst starts at 0 and is only ever set to 1 here. The burst == 0 guard stops a rerun of
        // this effect from firing a second burst in the same composition.
        if (burst == 0 && fresh && ExamClean.celebrates(result, fraction)) {
            // Only the first celebration recorded for this exam lights the burst.
            if (ExamData.firstCelebration(result.examId)) burst = 1
        }
    }

    // The Box lets Confetti, drawn after the hero, overlay it at the hero's size through
    // matchParentSize.
    Box {
        ExamHero(Modifier.testTag("result-hero"), true) {
            ExamEyebrow(
                "${ExamText.formatShort(result.format)} · ${ExamText.dayLabel(meta.day, today)}",
            )
            // Score + bengali /max as one semantic element
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .testTag("result-score")
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the two Text children's own labels. A screen
                        // reader hears the full score sentence once instead of the bare digits and
                        // "/max". heading() lets heading navigation jump straight to the score.
                        contentDescription = bookScoreLine(result)
                        heading()
                    },
            ) {
                Text(ExamText.num(score.raw), color = colors.textMain, style = ExamType.score)
                Text(
                    "/${ExamText.num(score.max)}",
                    color = colors.textSub,
                    style = ExamType.heroTitle.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // Breakdown (only meaningful for MCQ) — a three-column stat line
            if (result.format == ExamFormat.MCQ) {
                ExamStat3(
                    cells = listOf(
                        ExamText.n(score.correct) to "ঠিক",
                        ExamText.n(score.incorrect) to "ভুল",
                        ExamText.n(score.skipped) to "বাদ",
                    ),
                    modifier = Modifier.testTag("result-breakdown").clearAndSetSemantics {
                        // The spoken breakdown also takes the mock's penalty, not just the three
                        // counts shown.
                        contentDescription = ExamText.breakdown(score, meta.penalty)
                    },
                )
            }
            // XP reward + rules summary
            if (xp > 0) {
                // The pill only appears when xp is positive, so zero or negative XP shows nothing.
                ExamXpPill(
                    label = "+%s XP".format(ExamText.n(xp)),
                    modifier = Modifier.testTag("result-xp"),
                )
            }
            // A null rulesLine shows no rules row.
            meta.rulesLine?.let {
                ExamMeta(it, modifier = Modifier.testTag("result-rules"))
            }
            // Only the exact reason string "timeout" adds the auto-submit note.
            if (meta.reason == "timeout") {
                ExamMeta(
                    text = "সময় শেষে নিজে থেকেই জমা হয়েছে",
                    modifier = Modifier.testTag("result-timeout"),
                )
            }
            if (score.practiceOnly) {
                ExamMeta(
                    text = "আগে দেখা উদ্দীপক — অনুশীলন",
                    color = colors.amberInk,
                    modifier = Modifier.testTag("result-practice-only"),
                )
            }
            ExamText.sureNote(result)?.let { note ->
                ToneLine(note.text, note.tone, testTag = "result-sure-note")
            }
            // Below-zero is shown as calm truth: supportive language + a link
            // to guidance on when to guess.
            if (belowZero) {
                ExamMeta(
                    text = "মন খারাপ করো না — নেগেটিভ মার্কিংয়ে শুরুতে এমন অনেকেরই হয়। এই টেস্ট দেখিয়ে দিল কোথায় আন্দাজ ক্ষতি করছে।",
                    color = colors.textMain,
                    modifier = Modifier.testTag("result-below-zero-support"),
                )
                ExamLink(
                    text = "কখন আন্দাজ করবে, দেখে নাও",
                    icon = BlIcons.chevronRight,
                    onClick = onBelowZero,
                    testTag = "result-below-zero",
                )
            }
        }

        // Result-ready celebration over the hero.
        Confetti(
            trigger = burst,
            modifier = Modifier.matchParentSize(),
        )
    }
}
