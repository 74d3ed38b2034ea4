package com.ixdevia.student.spike.ui.sheet

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.ixdevia.student.spike.ui.theme.Bl

// Bottom-sheet shell. Wraps the Material3 ModalBottomSheet with the sheet recipe:
// 28dp top corners, card fill + 1dp glass stroke fading out over the top 36dp,
// a centered 40x4 emptyStroke@60% drag handle, statusBarsPadding(), and 640dp
// max-width. One shared recipe so every sheet looks identical.
//
// The `content` is the sheet BODY only — BlSheet owns the surface + drag handle;
// each sheet's content is a plain ColumnScope lambda.

private val SHEET_SHAPE = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

/**
 * Styles the system bars of the Dialog window hosting a [ModalBottomSheet]
 * instead of the activity/decor window.
 *
 * Sets light/dark status and navigation bar icons from [dark] and paints the
 * navigation bar with the sheet's card color.
 */
@Composable
fun SheetSystemBars(dark: Boolean) {
    val view = LocalView.current
    // The colour is passed as a key so the navigation bar is restyled when the card colour
    // changes.
    val cardArgb = Bl.colors.card.toArgb()
    DisposableEffect(view, dark, cardArgb) {
        val apply = Runnable {
            // This walks up the view parents to the nearest DialogWindowProvider. If none is
            // found, no bars are styled.
            val dialogWindow = generateSequence(view) { it.parent as? View }
                .filterIsInstance<DialogWindowProvider>()
                .firstOrNull()
                ?.window
            if (dialogWindow != null) {
                val controller = WindowCompat.getInsetsController(dialogWindow, dialogWindow.decorView)
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
                dialogWindow.navigationBarColor = cardArgb
            }
        }
        // post() runs after ModalBottomSheet finishes attaching its Dialog window,
        // so the DialogWindowProvider ancestor is reachable.
        view.post(apply)
        // Removing the pending runnable stops a stale dark or color value from being applied after
        // the keys change or the sheet leaves.
        onDispose { view.removeCallbacks(apply) }
    }
}

@Composable
fun BlSheet(
    onDismiss: () -> Unit,
    testTag: String,
    // When false, the sheet content swallows scrolls and drags so the sheet
    // itself is not dragged from its content.
    gesturesEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Bl.colors
    // skipPartiallyExpanded: the sheets open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val density = LocalDensity.current
    // Brush gradients take pixel offsets. At density 2, 36dp becomes 72px.
    val glassTop = with(density) { 36.dp.toPx() }
    val sheetChrome = Modifier
        .testTag(testTag)
        .statusBarsPadding()
        // 1dp glass stroke falling off from the top corners.
        .border(
            width = 1.dp,
            brush = Brush.verticalGradient(
                colors = listOf(c.glassHighlight, Color.Transparent),
                startY = 0f,
                endY = glassTop,
            ),
            shape = SHEET_SHAPE,
        )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = sheetChrome,
        sheetState = sheetState,
        shape = SHEET_SHAPE,
        containerColor = c.card,
        contentColor = c.textMain,
        scrimColor = c.scrim,
        sheetMaxWidth = 640.dp,
        dragHandle = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp)
                    .testTag("sheet-top-highlight"),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .size(40.dp, 4.dp)
                        .background(c.emptyStroke.copy(alpha = 0.6f), RoundedCornerShape(50)),
                )
            }
        },
    ) {
        // The sheet lives in ModalBottomSheet's Dialog window; style that window's bars.
        SheetSystemBars(c.dark)
        // With gestures disabled, consume all nested scroll and every pressed pointer
        // once a drag moves past 80% of the touch slop.
        val rememberedContentGestures = remember(gesturesEnabled) {
            // Keyed on gesturesEnabled, so the pointerInput(Unit) block is rebuilt only when the
            // flag changes. When enabled, content gestures reach the sheet unchanged.
            if (gesturesEnabled) {
                Modifier
            } else {
                Modifier
                    .nestedScroll(ConsumeAllScroll)
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets a down that a child already consumed
                            // still start tracking.
                            val down = awaitFirstDown(
                                requireUnconsumed = false,
                                pass = PointerEventPass.Main,
                            )
                            // Scaling the slop to 80% starts consuming before movement reaches the
                            // full touch slop. For example, a slop of 10px triggers consumption
                            // after 8px.
                            val touchSlop = viewConfiguration.touchSlop * 0.8f
                            var movement = Offset.Zero

                            // The loop keeps running while any pointer is pressed, so multi-finger
                            // drags are consumed until every finger lifts.
                            do {
                                val event = awaitPointerEvent(PointerEventPass.Main)
                                // If the tracked pointer is absent from the event, the gesture is
                                // abandoned and the next one is awaited.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                // Movement is summed whether or not children already consumed it,
                                // so a scrolling child cannot hide the drag distance.
                                movement += change.positionChangeIgnoreConsumed()
                                if (movement.getDistance() > touchSlop) {
                                    event.changes.forEach { changed ->
                                        if (changed.pressed) changed.consume()
                                    }
                                }
                            } while (event.changes.any { it.pressed })
                        }
                    }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(rememberedContentGestures),
            verticalArrangement = Arrangement.Top,
        ) {
            content()
        }
    }
}
