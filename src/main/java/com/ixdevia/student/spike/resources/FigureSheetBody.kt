/*
 * Shows an opened diagram inside a resource sheet's column: an optional quote pin back to the
 * linked line, a framed figure area, a row of three zoom buttons, the alt caption and a credit
 * block. The figure file comes from fileState. While it is null a grey line shows, SVG files go to
 * SvgFigure, and other files are read through media and decoded into a bitmap. Zoom lives in the
 * caller-owned zoomState, which pinch gestures and all three buttons write and which the bitmap's
 * graphicsLayer and SvgFigure read, so every write path clamps it to MIN_ZOOM..MAX_ZOOM.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.ui.icons.ResourceIcons
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import java.io.File

/** The opened figure's body: the figure on the inner box, pinch zoom plus
 * zoom-out / fit / zoom-in controls, alt caption and credit. */
internal class FigureSheetBody(
    private val scope: ResScope,
    private val view: ResView,
    private val colors: BlColors,
    private val diagram: ResPayload.Diagram,
    private val res: Res,
    private val onBack: () -> Unit,
    private val svg: Boolean,
    private val fileState: MutableState<File?>,
    private val zoomState: MutableFloatState,
    private val media: MediaStore,
) {
    /**
     * Runs as a ColumnScope extension, so its parts stack in the caller's column; fileState and
     * zoomState must outlive recomposition, because this body keeps no zoom or file of its own.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Quote pin = a click FROM the linked line.
        scope.lineSpot(view)?.let { spot ->
            scope.placeLabel(spot.refs)?.let { QuotePin(it, null, onBack) }
        }
        // The 220dp minimum keeps the frame from collapsing while the file is missing or fails to
        // decode.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 220.dp)
                .background(colors.innerBox, RoundedCornerShape(12.dp))
                .padding(8.dp)
                .testTag("res-fig-box"),
            contentAlignment = Alignment.Center,
        ) {
            val f = fileState.value
            // The offline text appears only when scope.net is Net.OFF; any other network state
            // shows the shorter opening text.
            val loading = if (scope.net == Net.OFF)
                "ছবিটা এখনো ফোনে আসেনি · নেট এলে দেখা যাবে"
            else "খুলছে…"
            when {
                f == null -> GreyLine(loading, testTag = "res-fig-missing")
                // The SVG branch gets zoom only as a value and has no pinch gesture here, so the
                // buttons are its only zoom controls.
                svg -> SvgFigure(
                    file = f,
                    zoom = zoomState.floatValue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(320.dp),
                )
                else -> {
                    // Keyed on f, so bytes are read and decoded once per file and re-read only
                    // when the file changes. runCatching turns a read or decode exception into
                    // null, the same result decodeByteArray gives for bytes it cannot decode.
                    val bitmap = remember(f) {
                        runCatching {
                            val bytes = media.readBytes(f)
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                        }.getOrNull()
                    }
                    // Pinch zoom, kept within MIN_ZOOM..MAX_ZOOM.
                    val pan = rememberTransformableState { zoomChange, _, _ ->
                        zoomState.floatValue = (zoomState.floatValue * zoomChange).coerceIn(MIN_ZOOM, MAX_ZOOM)
                    }
                    // With a null bitmap nothing is drawn, and the box shows only its background.
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = diagram.alt,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 420.dp)
                                .transformable(pan)
                                .graphicsLayer {
                                    // Scale is applied at draw time from the shared state. A pinch
                                    // of 2.5× at zoom 2 asks for 5, which is clamped to 4.
                                    scaleX = zoomState.floatValue
                                    scaleY = zoomState.floatValue
                                },
                        )
                    }
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CleanCta(
                "ছোট করো",
                {
                    // Dividing undoes one zoom-in step. From 1.2 it gives 0.8, which is lifted
                    // back to 1.
                    zoomState.floatValue =
                        (zoomState.floatValue / ZOOM_STEP).coerceAtLeast(MIN_ZOOM)
                },
                quiet = true,
                small = true,
                icon = ResourceIcons.zoomOut,
                modifier = Modifier.weight(1f),
                testTag = "res-fig-out",
            )
            CleanCta(
                "পুরোটা দেখো",
                {
                    // Fit resets to MIN_ZOOM, the unscaled size, whatever the current zoom is.
                    zoomState.floatValue = MIN_ZOOM
                },
                quiet = true,
                small = true,
                icon = ResourceIcons.fit,
                modifier = Modifier.weight(1f),
                testTag = "res-fig-fit",
            )
            CleanCta(
                "বড় করো",
                {
                    // From 3 a tap gives 4.5, which is capped at 4.
                    zoomState.floatValue =
                        (zoomState.floatValue * ZOOM_STEP).coerceAtMost(MAX_ZOOM)
                },
                quiet = true,
                small = true,
                icon = ResourceIcons.zoomIn,
                modifier = Modifier.weight(1f),
                testTag = "res-fig-in",
            )
        }
        // A blank alt skips only the caption; it is still passed to the bitmap as its content
        // description.
        if (diagram.alt.isNotBlank()) {
            Text(
                text = diagram.alt,
                modifier = Modifier.testTag("res-fig-alt"),
                style = Bl.type.small.copy(fontSize = 14.sp, lineHeight = 24.sp),
                color = colors.textSub,
            )
        }
        // The credit shows in every state, even when the figure is missing.
        CreditBlock(ResourceText.credit(res))
    }
}

private const val MIN_ZOOM = 1f
private const val MAX_ZOOM = 4f
/**
 * Starting at 1, taps give 1.5, 2.25 and 3.375, and the fourth is capped at 4.
 */
private const val ZOOM_STEP = 1.5f // Zoom factor per tap.
