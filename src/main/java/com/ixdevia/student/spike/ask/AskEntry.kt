/*
 * Builds the Ask entry points and the wellbeing helpline card shown inside Ask. AskSheet wraps the
 * Ask content in a BlSheet and gives it a callback through LocalAskResultsShown that flips the
 * sheet's visibility flag, while AskEntry forwards its arguments to BookAskEntry. AiWellbeingCard
 * lays out a heading, a message, the helpline details and call buttons, and keeps a remembered
 * fallback number that the dial helper fills when no dialler app exists. FlatButton and DashedNote
 * are the shared pieces the card is built from.
 */
package com.ixdevia.student.spike.ask

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.PilotOverlay
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.TactileVariant
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.tactileColors
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.wellbeing.Helplines

/** Lets the Ask content report whether results are shown; defaults to a no-op. */
val LocalAskResultsShown: ProvidableCompositionLocal<(Boolean) -> Unit> = staticCompositionLocalOf { {} }

// Opens the Ask sheet over a screen. While the content reports results as
// shown (through [LocalAskResultsShown]) the sheet's flag is turned off.
@Composable
fun AskSheet(
    chapterId: String? = null, anchor: String? = null, topicId: String? = null,
    onCite: (String, String) -> Unit, onDismiss: () -> Unit,
    exclude: Set<String> = emptySet(),
    onRoute: ((Route) -> Unit)? = null,
    onWellbeing: (() -> Unit)? = null,
    question: String? = null,
    originBook: String? = null,
    threadId: String? = null,
    focusComposer: Boolean = false,
    startHistory: Boolean = false,
    revealed: Set<String> = emptySet(),
    onReveal: (String) -> Unit = {},
    onThread: (String) -> Unit = {},
    video: VideoAsk? = null,
) {
    // Composed on every recomposition of AskSheet, before the sheet, with the fixed "ask" key, its
    // label and the optional originating book.
    PilotOverlay("ask", "Ask", originBook)
    // Remembered so the flag survives recompositions; it starts true each time AskSheet enters the
    // composition.
    var visible by remember { mutableStateOf(true) }
    BlSheet(onDismiss, "ask-sheet", visible) {
        // The provided lambda inverts what the content reports, so reporting true sets visible to
        // false and reporting false sets it back to true; content outside this provider gets the
        // default no-op instead.
        CompositionLocalProvider(LocalAskResultsShown provides { visible = !it }) {
            // AskSheetContent returns a composable that is invoked at once, and the arguments go
            // in the same order AskSheet declares them.
            AskSheetContent(chapterId, anchor, topicId, onCite, onDismiss, exclude, onRoute, onWellbeing, question, originBook, threadId, focusComposer, startHistory, revealed, onReveal, onThread, video)()
        }
    }
}

/**
 * Takes the same arguments as AskSheet, except that chapterId, anchor and topicId have no defaults
 * and onClose stands where onDismiss does, and passes all of them positionally to BookAskEntry.
 */
@Composable
fun AskEntry(
    chapterId: String?, anchor: String?, topicId: String?,
    onCite: (String, String) -> Unit, onClose: () -> Unit,
    exclude: Set<String> = emptySet(),
    onRoute: ((Route) -> Unit)? = null,
    onWellbeing: (() -> Unit)? = null,
    question: String? = null,
    originBook: String? = null,
    threadId: String? = null,
    focusComposer: Boolean = false,
    startHistory: Boolean = false,
    revealed: Set<String> = emptySet(),
    onReveal: (String) -> Unit = {},
    onThread: (String) -> Unit = {},
    video: VideoAsk? = null,
) {
    // Delegates to the canonical implementation in BookAskEntry.
    BookAskEntry(chapterId, anchor, topicId, onCite, onClose, exclude, onRoute, onWellbeing, question, originBook, threadId, focusComposer, startHistory, revealed, onReveal, onThread, video)
}

/** The wellbeing card shown in Ask: a helpline card with a call button.
 *  [urgent] switches to the urgent copy, tag and note. */
@Composable
fun AiWellbeingCard(onOpen: (() -> Unit)?, urgent: Boolean = false) {
    val colors = Bl.colors
    val context = LocalContext.current
    val helpline = Helplines.KAAN_PETE_ROI
    // Holds the number to show when dialling failed, or null when no fallback is pending; it is
    // shared by the emergency call content and the main call button.
    val noDialer = remember { mutableStateOf<String?>(null) }
    // Urgent mode drops the 16dp outer padding so the card fills its container, and uses a
    // different test tag.
    Column(
        modifier = Modifier.fillMaxWidth().padding(if (urgent) 0.dp else 16.dp)
            .background(colors.card, RoundedCornerShape(16.dp))
            .border(1.dp, colors.cardBorder, RoundedCornerShape(16.dp))
            .padding(16.dp).testTag(if (urgent) "ask-ai-urgent" else "ask-ai-wellbeing"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Merging descendants makes the icon, heading and message one node, and the polite live
        // region lets accessibility services announce it when it changes.
        Row(
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier.size(40.dp).background(colors.skySoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative; the heading next to it carries the meaning for screen
                // readers.
                Icon(BlIcons.heart, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.skyInk)
            }
            Spacer(Modifier.width(12.dp))
            // The weight gives the text whatever width remains after the 40dp badge and 12dp
            // spacer, so long lines wrap instead of pushing the row wider.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "মন খারাপ লাগছে? একা না।",
                    color = colors.textMain,
                    style = Bl.type.title,
                    modifier = Modifier.semantics { heading() },
                )
                // The message switches with urgent, while the heading above stays the same in both
                // modes.
                Text(
                    if (urgent) {
                        "তুমি যা লিখেছ, সেটা খুব গুরুত্বপূর্ণ, আর তুমি একা নও। এখনই এমন কাউকে বলো যাকে ভরসা করো: বাবা-মা, পরিবারের কেউ, বন্ধু বা শিক্ষক। নিজের ক্ষতি হতে পারে মনে হলে এখনই ৯৯৯-এ ফোন করো। পড়া পরে হবে; আগে তুমি।"
                    } else {
                        "কারও সাথে কথা বললে সাহায্য হয় — পরিবারের কেউ, বন্ধু, শিক্ষক বা নিচের হেল্পলাইন।"
                    },
                    color = colors.textMain,
                    style = Bl.type.body,
                )
            }
        }
        // The helpline name, number and hours, merged into one accessibility node.
        Column(
            Modifier.fillMaxWidth()
                .background(colors.innerBox, RoundedCornerShape(12.dp))
                .border(1.dp, colors.innerBorder, RoundedCornerShape(12.dp))
                .padding(12.dp)
                .semantics(mergeDescendants = true) {}
                .testTag("ask-ai-helpline"),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(helpline.name, color = colors.textMain, style = Bl.type.label, fontWeight = FontWeight.Bold)
            Text(Helplines.displayPhone(helpline.phoneLine), color = colors.textMain, style = Bl.type.label)
            Text(helpline.hoursLine, color = colors.textSub, style = Bl.type.small)
            // Only the urgent card adds the dashed note under the hours, separated by a 4dp
            // spacer.
            if (urgent) {
                Spacer(Modifier.size(4.dp))
                DashedNote("এই নম্বরটি আবার যাচাই করা হচ্ছে; জরুরি হলে ৯৯৯", "ask-ai-helpline-note")
            }
        }
        // In urgent mode the emergency call block is composed above the helpline call button, and
        // that button drops to the secondary style because primary is !urgent.
        if (urgent) {
            AiWellbeingEmergencyCall(urgent, context, noDialer)()
        }
        // Dial opens the phone dialler (ACTION_DIAL). If no dialler can open,
        // show the number instead of silently doing nothing.
        FlatButton(
            text = "কল করো",
            icon = BlIcons.phone,
            primary = !urgent,
            tag = "ask-ai-call",
            contentDescription = "কান পেতে রই হেল্পলাইনে কল করো, নম্বরটা ডায়াল প্যাডে বসবে",
            onClick = { noDialer.value = dial(context, helpline.dialUri, helpline.phoneLine) },
        )
        if (urgent && !urgent) {
            AiWellbeingEmergencyCall(urgent, context, noDialer)()
        }
        // Each tap stores dial's result, so a successful dial clears an earlier fallback and a
        // failed one shows this line with the number.
        noDialer.value?.let { shown ->
            Text("এই ফোনে ডায়াল করার অ্যাপ পাওয়া যায়নি। নম্বরটা লিখে রাখো: $shown", color = colors.textMain, style = Bl.type.small)
        }
        // The button that opens the wellbeing space appears only when a handler is supplied.
        if (onOpen != null) {
            FlatButton(
                text = "কথা বলার জায়গা খোলো",
                icon = BlIcons.heart,
                primary = false,
                tag = "ask-ai-wellbeing-open",
                onClick = onOpen,
            )
        }
    }
}

/** A small note inside a dashed rounded outline. */
@Composable
private fun DashedNote(text: String, tag: String) {
    val colors = Bl.colors
    Text(
        text,
        Modifier.fillMaxWidth()
            .drawBehind {
                // drawBehind sits before padding in the chain, so the outline is drawn around the
                // whole padded area and the text sits 8dp and 6dp inside it; the dash intervals of
                // 6 on and 4 off are raw pixels, while the stroke and corner radius are converted
                // from dp.
                drawRoundRect(
                    colors.textSub, cornerRadius = CornerRadius(8.dp.toPx()),
                    style = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f), 0f)),
                )
            }
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .testTag(tag),
        color = colors.textSub,
        style = Bl.type.small,
    )
}

/** Full-width flat button on a TactileSurface: an icon and a centred label.
 *  [contentDescription], when given, replaces the spoken label. */
@Composable
internal fun FlatButton(
    text: String,
    icon: ImageVector,
    primary: Boolean,
    tag: String,
    contentDescription: String? = null,
    onClick: () -> Unit,
) {
    // Sheen is removed from the tactile colours, and tone.content tints both the icon and the
    // label so they always match.
    val tone = tactileColors(Bl.colors, if (primary) TactileVariant.Primary else TactileVariant.Secondary)
        .copy(sheen = null)
    // Copying to a new name avoids a clash with the semantics property contentDescription that the
    // lambda below sets through this.
    val description = contentDescription
    TactileSurface(
        onClick = onClick,
        colors = tone,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (description != null) Modifier.semantics { this.contentDescription = description } else Modifier)
            .testTag(tag),
        minHeight = 48.dp,
        depth = 0.dp,
    ) {
        // The 48dp minimum height and zero depth make the button a flat target of touch size
        // whatever the label length.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tone.content)
            Spacer(Modifier.width(8.dp))
            Text(text, color = tone.content, style = Bl.type.button, textAlign = TextAlign.Center)
        }
    }
}

/** Launch the phone dialler directly (ACTION_DIAL opens it, it does not place
 *  the call, so no CALL_PHONE
 *  permission is needed). Returns a fallback number to display when no dialler
 *  can handle the intent. */
internal fun dial(context: Context, uri: String, shown: String): String? = try {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    // Null tells the caller the dialler opened, so no fallback number is shown.
    null
} catch (_: ActivityNotFoundException) {
    // Only ActivityNotFoundException is caught, which covers the case of no app handling the
    // intent; any other exception propagates to the caller.
    shown
}
