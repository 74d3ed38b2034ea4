package com.ixdevia.student.spike.resources

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.TactileColors
import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.clean.cleanInk
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BookTokens

/** Line-mark backdrop — a grid with three tone marks. */
@Composable
private fun Poster(scope: BoxScope) {
    val colors = Bl.colors
    Canvas(modifier = scope.matchParentSize()) {
        val grid = BookTokens.MEDIA_INK.copy(alpha = 0.07f)
        var x = 0f
        while (x < size.width) {
            drawLine(grid, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
            // Sixteen columns: for a 320 px width, lines fall at 0, 20 … 300, and the right edge
            // gets none because the loop stops before reaching the width.
            x += size.width / 16
        }
        var y = 0f
        while (y < size.height) {
            drawLine(grid, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            // Nine rows by the same rule: for a 180 px height, lines fall at 0, 20 … 160.
            y += size.height / 9
        }
        // Three tone marks fanning out from one shared origin.
        drawLine(colors.emerald, Offset(size.width * 0.22f, size.height * 0.78f), Offset(size.width * 0.60f, size.height * 0.78f), strokeWidth = 6f)
        // Every end point is a fraction of the canvas, so the marks scale with the box instead of
        // using fixed pixels.
        drawLine(colors.sky, Offset(size.width * 0.22f, size.height * 0.78f), Offset(size.width * 0.38f, size.height * 0.33f), strokeWidth = 6f)
        drawLine(colors.amber, Offset(size.width * 0.22f, size.height * 0.78f), Offset(size.width * 0.75f, size.height * 0.33f), strokeWidth = 6f)
    }
}

/** Single play control. */
@Composable
private fun PlayButton(onClick: () -> Unit) {
    val c = Bl.colors
    val ink = cleanInk(c)
    val colors = TactileColors(ink.btn, ink.lip, ink.lip, ink.onBtn)
    // The radius is half of the 64 dp size, so the button draws as a circle.
    TactileSurface(
        onClick = onClick,
        colors = colors,
        modifier = Modifier.size(64.dp).testTag("res-video-play"),
        size = 64.dp,
        radius = 32.dp,
        contentPadding = PaddingValues(0.dp),
        content = {
            Box(
                modifier = Modifier.fillMaxSize().semantics { contentDescription = "চালাও" },
                contentAlignment = Alignment.Center,
            ) {
                // The label sits on the enclosing Box, so the icon passes null and is not
                // announced twice.
                Icon(ResourceIcons.play, contentDescription = null, modifier = Modifier.size(20.dp), tint = ink.onBtn)
            }
        },
    )
}

@Composable
private fun StageMessage(message: String, detail: String?, tag: String) {
    Column(
        modifier = Modifier.padding(14.dp).testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            message,
            color = BookTokens.MEDIA_INK,
            textAlign = TextAlign.Center,
            style = Bl.type.label,
        )
        // A null detail drops the second line, while an empty string still adds an empty Text.
        if (detail != null) {
            Text(
                detail,
                color = BookTokens.MEDIA_SUB,
                textAlign = TextAlign.Center,
                style = Bl.type.small,
            )
        }
    }
}
