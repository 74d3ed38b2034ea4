/*
 * Shows the outcome of a boss challenge as two parts stacked in the caller's column: a crown
 * eyebrow label, then a row with a round status dot and the result message. The internal function
 * builds a private holder for the result and colors and runs its Content inside the column.
 * Whether the result passed picks the dot's icon and colors.
 */
package com.ixdevia.student.spike.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.clean.SessionParts
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/**
 * Holds the result and colors so that Content can read them as fields while still extending the
 * caller's ColumnScope.
 */
private class BossResultHero(
    private val result: SessionView.BossResult,
    private val colors: BlColors,
) {
    @Composable
    fun ColumnScope.Content() {
        SessionParts.Eyebrow(
            BlIcons.crown,
            "বস চ্যালেঞ্জের ফলাফল",
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A passed result gets a check on emerald, and a failed one gets a retry arrow on
            // amber. On a passed result in dark theme, the foreground switches from white to
            // textMain.
            val (icon, bg, fg) = if (result.passed) {
                Triple(
                    BlIcons.check,
                    colors.emeraldLip,
                    if (colors.dark) colors.textMain else Color.White,
                )
            } else {
                Triple(BlIcons.refreshCw, colors.amberSoft, colors.amberInk)
            }
            SessionParts.Dot(icon, fill = bg, tint = fg, size = 44.dp)
            Spacer(Modifier.width(12.dp))
            Text(
                result.message,
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        // The heading and polite live region let screen readers announce the
                        // verdict when it appears, without cutting off current speech.
                        heading()
                        liveRegion = LiveRegionMode.Polite
                    }
                    .testTag("session-boss-message"),
                style = Bl.type.label.copy(fontSize = 18.sp, lineHeight = 29.sp),
                fontWeight = FontWeight.Bold,
                color = colors.textMain,
            )
        }
    }
}

/** The boss result's hero content: the crown eyebrow and the verdict with its message. */
@Composable
internal fun ColumnScope.bossResultHero(result: SessionView.BossResult, colors: BlColors) {
    // The with call brings the holder into scope, so the member extension Content resolves against
    // both it and the caller's column.
    with(BossResultHero(result, colors)) { Content() }
}
