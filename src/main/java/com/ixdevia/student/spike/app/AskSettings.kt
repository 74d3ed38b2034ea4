package com.ixdevia.student.spike.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ask.AskCapability
import com.ixdevia.student.spike.ask.AskInsightsGate
import com.ixdevia.student.spike.ask.AskSheet
import com.ixdevia.student.spike.ask.AskThreadCopy
import com.ixdevia.student.spike.ask.AskThreads
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.book.CleanIcons
import com.ixdevia.student.spike.ui.clean.book.CleanToggle
import com.ixdevia.student.spike.ui.clean.book.CleanToasts
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The Ask section of Settings: the "AI প্রশ্ন" group with the reading-cue toggle (only while Ask is on),
 * the "আমার প্রশ্নগুলো" row that opens the [AskSheet], and the privacy note when the gate allows it.
 */
@Composable
fun AskSettingsGroup() {
    val colors = Bl.colors
    val ctx = LocalContext.current

    // Threads count — attached once so the store is loaded before the "আমার প্রশ্নগুলো" summary line (counts
    // only threads that actually have turns).
    LaunchedEffect(Unit) { AskThreads.attach(ctx) }
    val threads by AskThreads.threads.collectAsState()
    // Empty threads are left out of the count. For example, three stored threads with one empty
    // gives 2, and zero gives "এখনো কিছু নেই".
    val askedCount = threads.count { it.turns.isNotEmpty() }

    // Reactive flags — observe the StateFlows so the rows update the instant the gate flips.
    val features by AskCapability.featuresFlow.collectAsState()
    // insightsCap is only used as the second input to the disclosure check below.
    val insightsCap by AskCapability.insightsFlow.collectAsState()
    // This controls only the reading-cue row. The "আমার প্রশ্নগুলো" row is shown whether it is
    // true or false.
    val askEver = AskInsightsGate.on(features)
    // One value drives both the toggle position and the row's subtitle. Changes are written
    // through ReaderHeat.set in onChange.
    val heatCueOn = rememberReaderHeat()

    // rememberSaveable keeps the sheet open across configuration changes such as rotation, not
    // just across recompositions.
    var showAsk by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier.testTag("settings-group-ask"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CleanLabel("AI প্রশ্ন")
        if (askEver) {
            // "পড়ার সময় অন্যদের প্রশ্নের দাগ" — shown only while Ask is on.
            CleanRow(
                title = "পড়ার সময় অন্যদের প্রশ্নের দাগ",
                subtitle = if (heatCueOn) "চালু · অন্যরা প্রশ্ন করেছে এমন লাইনের নিচে দাগ"
                else "বন্ধ",
                leading = { Icon(CleanIcons.info, contentDescription = null) },
                trailing = {
                    CleanToggle(
                        heatCueOn,
                        onCheckedChange = { on ->
                            ReaderHeat.set(ctx, on)
                            CleanToasts.show(
                                if (on) "চালু হলো · দাগ দেওয়া লাইনে চাপলে দেখবে অন্যরা কী জিজ্ঞেস করেছে"
                                else "বন্ধ হলো · লাইনের নিচে আর দাগ দেখাবে না",
                            )
                        },
                        label = "পড়ার সময় অন্যদের প্রশ্নের দাগ",
                        testTag = "settings-ask-cue",
                    )
                },
                testTag = "settings-ask-cue-row",
            )
        }
        CleanRow(
            title = "আমার প্রশ্নগুলো",
            subtitle = if (askedCount > 0) AskThreadCopy.alaps(askedCount) else "এখনো কিছু নেই",
            leading = { Icon(CleanIcons.info, contentDescription = null) },
            onClick = { showAsk = true },
            // An empty trailing slot keeps the row free of its chevron.
            trailing = {},
            testTag = "settings-ask-mine",
        )
        // Privacy note — only when the gate allows the disclosure.
        if (AskInsightsGate.disclosure(features, insightsCap)) {
            // Merging descendants makes the icon and note a single accessibility node. The icon
            // has no description, so only the note text is read.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 8.dp, end = 4.dp)
                    .semantics(mergeDescendants = true) {}
                    .testTag("settings-ask-disclosure"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The 3dp top padding sits inside the 16dp size. It shrinks the drawn icon and
                // moves it down toward the first line of the note.
                Icon(
                    imageVector = CleanIcons.info,
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .padding(top = 3.dp),
                    tint = colors.textSub,
                )
                Text(
                    text = "তোমার প্রশ্ন সংরক্ষিত থাকে আর অন্য শিক্ষার্থীদের সাহায্যে ব্যবহার হতে পারে",
                    color = colors.textSub,
                    style = Bl.type.small.copy(lineHeight = 24.sp),
                )
            }
        }
        // The sheet opens on the saved threads. Both closing and tapping a citation reset showAsk,
        // so the sheet is not drawn again on the next recomposition.
        if (showAsk) {
            // Tapping a citation inside a thread also closes the sheet and opens the citation in the reader.
            AskSheet(
                onCite = { chapterId, annotationId ->
                    showAsk = false
                    ReaderLauncher.openCitation(ctx, chapterId, annotationId)
                },
                onDismiss = { showAsk = false },
                startHistory = true,
            )
        }
    }
}
