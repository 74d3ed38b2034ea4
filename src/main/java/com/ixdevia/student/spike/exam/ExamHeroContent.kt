/*
 * Lays out the hero card for one featured exam format inside a column: an eyebrow with a timer
 * icon, a title built from the format and the course's scope title, two meta lines, and a start
 * button. All of its text comes from the ExamClean and BookExam helpers. Test tags on the title,
 * meta, rules and start button let UI tests find each piece.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.config.ExamRules
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.engine.ExamAvailability
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamEyebrow
import com.ixdevia.student.spike.ui.clean.ExamHeroTitle
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.icons.BlIcons

@Composable
internal fun ColumnScope.ExamHeroContent(
    hero: ExamFormat,
    snapshot: LearningSnapshot,
    navigator: Navigator,
    config: ProductConfig,
    rules: ExamRules,
    avail: Map<ExamFormat, ExamAvailability>,
) {
    ExamEyebrow("\u09ae\u09a1\u09c7\u09b2 \u099f\u09c7\u09b8\u09cd\u099f", icon = BlIcons.timer)
    ExamHeroTitle(
        ExamClean.heroTitle(hero, ExamClean.scopeTitle(snapshot.course)),
        Modifier.testTag("exam-hero-title"),
    )
    Column {
        // A format with no entry in avail, such as when the map is empty, is still shown, with a
        // pool size of 0.
        ExamMeta(ExamClean.heroMeta(hero, config, rules, avail[hero]?.poolSize ?: 0), Modifier.testTag("exam-hero-meta"))
        ExamMeta(BookExam.rulesLine(config, rules), Modifier.testTag("exam-hero-rules"))
    }
    // Pushes the same ExamSetup route that a format row pushes for this format.
    ExamCta(
        "\u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09cb",
        onClick = { navigator.push(Route.ExamSetup(hero.code)) },
        icon = BlIcons.chevronRight,
        testTag = "exam-hero-start",
    )
}
