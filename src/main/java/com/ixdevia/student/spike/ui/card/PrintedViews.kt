package com.ixdevia.student.spike.ui.card

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Present one card in PRINTED flow.
 *
 * [onTap] receives every tap on the card that resolves to a [PrintedTap].
 */
@Composable
fun PrintedCardView(
    json: String,
    onTap: (PrintedTap) -> Unit,
    modifier: Modifier = Modifier,
    elevation: Dp = 0.dp,
    highlighted: Boolean = false,
    onLayout: ((CardLayout) -> Unit)? = null,
) {
    PrintedHost(json, onTap, modifier, null, elevation, highlighted, onLayout)
}

/**
 * Present many cards in PRINTED flow; [selectable] drives both the header
 * and the interactivity of the hosted page.
 */
@Composable
fun PrintedListView(
    json: String,
    onTap: (PrintedTap) -> Unit,
    modifier: Modifier = Modifier,
    selectable: Boolean = true,
) {
    // selectable sets both showHeader and interactive, so the header appears exactly when taps are
    // enabled.
    PrintedHost(json, onTap, modifier, null, 0.dp, false, null, selectable, selectable)
}

/**
 * Present one card in PRINTED flow under an optional [topic].
 */
@Composable
fun PrintedTopicView(
    json: String,
    onTap: (PrintedTap) -> Unit,
    topic: String? = null,
    modifier: Modifier = Modifier,
) {
    PrintedHost(json, onTap, modifier, topic)
}

/**
 * The one wiring the three wrappers share: the live tap lens (reads [onTap]
 * at CALL time) handed to [CardWebHost], binding the freshly-presented page's
 * own targets — so a re-presented card never answers with its neighbour's.
 */
@Composable
private fun PrintedHost(
    json: String,
    onTap: (PrintedTap) -> Unit,
    modifier: Modifier,
    topic: String?,
    elevation: Dp = 0.dp,
    highlighted: Boolean = false,
    onLayout: ((CardLayout) -> Unit)? = null,
    showHeader: Boolean = false,
    interactive: Boolean = true,
) {
    // Lambdas built once below read tapState.value at call time, so a tap always reaches the
    // latest onTap rather than the one from the first composition.
    val tapState = rememberUpdatedState(onTap)
    // Keeps one function instance per header, elevation and highlight across recompositions.
    val present = remember(showHeader, elevation, highlighted) {
        { raw: String, dark: Boolean, size: Float, reduced: Boolean, fill: Float, live: Boolean ->
            PrintedJson.present(raw, dark, size, reduced, fill, live, showHeader, elevation.value, highlighted)
        }
    }
    // tapState keeps the same identity across recompositions, so this callback is built once;
    // targets are recomputed for each presented page.
    val onPresented = remember(tapState) {
        { presented: String ->
            val targets = PrintedTargets.of(presented);
            { url: String ->
                PrintedTaps.parse(url, targets)?.let(tapState.value)
                // Makes the URL handler return Unit whether parse yields a tap or null.
                Unit
            }
        }
    }
    // The topic is the section the host scrolls to. The header, elevation and highlight key the
    // presented html, so a change re-presents the card.
    CardWebHost(
        json = json,
        present = present,
        modifier = modifier,
        section = topic,
        interactive = interactive,
        onLayout = onLayout,
        fallbackSize = Triple(showHeader, elevation, highlighted),
        handlerFor = onPresented,
    )
}
