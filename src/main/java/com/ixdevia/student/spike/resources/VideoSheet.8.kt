package com.ixdevia.student.spike.resources

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.theme.Bl

// Playback speeds the video controls step through in order.
private val SPEEDS = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

// One video part: its time and title, a bar when selected and a bottom border unless it is the last.
@Composable
private fun PartRow(part: VideoPart, selected: Boolean, isLast: Boolean, onClick: () -> Unit) {
    val colors = Bl.colors
    // drawBehind and clickable come before padding, so both cover the whole row, padding included.
    Row(modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .drawBehind {
            // The 3dp bar spans the full row height at the left edge. The 10dp start padding keeps
            // the text clear of it.
            if (selected) drawRect(color = colors.emerald, size = Size(3.dp.toPx(), size.height))
            // The 1px stroke is centred half a pixel above the bottom edge, so it sits wholly
            // inside the row instead of being half clipped.
            if (!isLast) drawLine(colors.cardBorder, start = Offset(0f, size.height - 0.5f), end = Offset(size.width, size.height - 0.5f), strokeWidth = 1f)
        }
        .clickable(role = Role.Button, onClick = onClick)
        .padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
        .semantics(mergeDescendants = true) { contentDescription = ResourceCopy.videoPartAria(ResourceText.time(part.atSec), part.title); this.selected = selected }
        .testTag("res-video-part"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The fixed 44dp width keeps titles aligned across rows, whatever the length of the time.
        Text(text = ResourceText.time(part.atSec), modifier = Modifier.width(44.dp), fontWeight = FontWeight.Bold, style = Bl.type.small.copy(fontSize = 13.5.sp, lineHeight = 22.sp), color = colors.textSub)
        Text(text = part.title, modifier = Modifier.weight(1f), style = Bl.type.label.copy(fontSize = 15.sp, lineHeight = 24.sp), color = colors.textMain)
    }
}
