package com.ixdevia.student.spike.resources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.TactileColors
import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.clean.cleanInk
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BookTokens

/** A centered stage message: icon, title, optional subtitle and a wrapping row of buttons. */
@Composable
private fun StageState(
    vector: ImageVector,
    title: String,
    subtitle: String?,
    testTag: String,
    buttons: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon has no content description, so screen readers announce only the title and
        // subtitle.
        Icon(vector, contentDescription = null, modifier = Modifier.size(20.dp), tint = BookTokens.MEDIA_SUB)
        Text(title, color = BookTokens.MEDIA_INK, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = Bl.type.label.copy(fontSize = 15.5.sp, lineHeight = 25.sp))
        // A null subtitle leaves out the Text entirely, so spacedBy adds no empty gap between
        // title and buttons.
        if (subtitle != null) {
            Text(subtitle, color = BookTokens.MEDIA_SUB, textAlign = TextAlign.Center, style = Bl.type.small.copy(fontSize = 13.5.sp, lineHeight = 22.sp))
        }
        // FlowRow wraps buttons onto extra lines when they don't fit the width, and each line is
        // centered with 6dp gaps.
        FlowRow(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) { buttons() }
    }
}

/** Selected buttons use the ink colors; the others use the media button colors. */
@Composable
private fun StageButton(text: String, icon: ImageVector?, selected: Boolean, onClick: () -> Unit, testTag: String) {
    val ink = cleanInk(Bl.colors)
    val colors = if (selected) TactileColors(ink.btn, ink.lip, ink.lip, ink.onBtn)
                 else TactileColors(BookTokens.MEDIA_BUTTON, BookTokens.MEDIA_BUTTON_EDGE, BookTokens.MEDIA_BUTTON_EDGE, BookTokens.MEDIA_INK)
    // minHeight keeps each button at least 44dp tall for touch, even though the vertical padding
    // is only 4dp.
    TactileSurface(onClick, colors, Modifier.testTag(testTag), radius = 12.dp, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp), minHeight = 44.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon takes the same content color as the label, so both switch together when the
            // button is selected.
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.content)
            Text(text, color = colors.content, fontWeight = FontWeight.SemiBold, style = Bl.type.small.copy(fontSize = 13.5.sp, lineHeight = 21.sp))
        }
    }
}
