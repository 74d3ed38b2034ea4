/*
 * Draws a chip marking a masked string: an eye-off icon and the mask's label sit side by side,
 * inside a dashed rounded outline. Both the icon and the label use textSub. The colors, mask and
 * text style are all fixed at construction.
 */
package com.ixdevia.student.spike.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.BlColors

/** 被遮字串的標示：虛線圓角框內放 EyeOff 圖示與遮蔽原因 label（單行、超出省略）。 */
internal class MaskedTextChip(
    private val colors: BlColors,
    private val mask: OthersAskedRules.Mask,
    private val chipStyle: TextStyle
) {
    @Composable
    operator fun invoke(it: String) {
        // fillMaxSize makes the chip fill whatever size its caller allows. drawBehind comes before
        // padding, so the outline covers the full area and the 6 dp inset applies only to the icon
        // and text.
        Row(
            Modifier.fillMaxSize()
                .drawBehind {
                    // The stroke is 1 dp wide with 10 dp corners. The dash intervals are raw
                    // pixels (6 on, 4 off), not dp, so dash length stays the same across screen
                    // densities.
                    drawRoundRect(
                        colors.textSub, cornerRadius = CornerRadius(10.dp.toPx()),
                        style = Stroke(
                            1.dp.toPx(),
                            pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(
                                floatArrayOf(6f, 4f),
                                0f
                            )
                        )
                    )
                }
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A null contentDescription keeps the icon out of accessibility descriptions. The
            // label text beside it is still read.
            Icon(
                BlIcons.eyeOff,
                contentDescription = null,
                tint = colors.textSub,
                modifier = Modifier.size(12.dp)
            )

            // The label stays on a single line without wrapping, so an overlong label is cut with
            // an ellipsis instead of making the chip taller.
            Text(
                mask.label,
                style = chipStyle,
                color = colors.textSub,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    }
}
