/*
 * Renders the top of the seal scene inside a parent column. A fixed-height box layers confetti
 * over a tinted trophy badge, and the title, reason and XP text below it come from the SealUi
 * model. The caller owns the confetti counter. Its int value is read during composition, so
 * changing it recomposes the confetti.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.clean.MapEyebrow
import com.ixdevia.student.spike.ui.clean.MapHeroTitle
import com.ixdevia.student.spike.ui.clean.MapIcons
import com.ixdevia.student.spike.ui.clean.MapMeta
import com.ixdevia.student.spike.ui.motion.Confetti
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

// Hero of the seal scene: trophy in an emerald ring with confetti over it,
// then the title, the reason, and the XP pill.
@Composable
internal fun ColumnScope.SealHeroContent(ui: SealUi, colors: BlColors, confetti: MutableIntState) {
    // The box fills the width at 96dp, so the full-size confetti layer covers more than the 76dp
    // badge. Confetti comes after the badge, so Box draws it on top.
    Box(Modifier.fillMaxWidth().height(96.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(76.dp).clip(CircleShape).background(colors.emeraldSoft),
            contentAlignment = Alignment.Center) {
            // A null content description leaves the icon without a screen-reader label.
            Image(rememberVectorPainter(MapIcons.trophy), null, Modifier.size(38.dp),
                colorFilter = ColorFilter.tint(colors.emeraldInk))
        }
        Confetti(
            confetti.intValue,
            Modifier.fillMaxSize().testTag("seal-confetti"),
        )
    }
    MapEyebrow("\u099f\u09aa\u09bf\u0995 \u0986\u09df\u09a4\u09cd\u09a4")
    // A polite live region lets accessibility services announce a changed title without
    // interrupting current speech.
    MapHeroTitle(ui.title, Modifier.semantics { liveRegion = LiveRegionMode.Polite }.testTag("seal-title"), TextAlign.Center)
    MapMeta(ui.why, Modifier.testTag("seal-why"), TextAlign.Center)
    // The pill shows only for positive XP, so zero or negative values hide it.
    if (ui.xp > 0) {
        // RoundedCornerShape(50) rounds each corner by half the height, which gives pill ends.
        // clearAndSetSemantics replaces the shown text's semantics with xpSpoken, so screen
        // readers read the spoken form instead.
        Text(
            BookBoardCopy.xp(ui.xp),
            style = Bl.type.small, fontWeight = FontWeight.Bold,
            color = colors.amberInk,
            modifier = Modifier.background(colors.amberSoft, RoundedCornerShape(50))
                .padding(horizontal = 12.dp)
                .clearAndSetSemantics { contentDescription = BookBoardCopy.xpSpoken(ui.xp) }
                .testTag("seal-xp"),
        )
    }
}
