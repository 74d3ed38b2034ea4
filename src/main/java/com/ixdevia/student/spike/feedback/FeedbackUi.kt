/*
 * Shows a feedback bottom sheet whenever FeedbackUi.launch holds a launch, and keys the sheet to
 * the launch nonce so each new launch starts with fresh state. The sheet moves between three
 * pages, form, receipt and history, kept as a saveable string. The form edits text and kind, and
 * autosaves them as a draft through FeedbackGraph using a token from openDraft. The screenshot,
 * token and last-saved baseline live only in memory. Nothing renders until the draft has loaded.
 * Sending calls FeedbackGraph.submit, and the receipt then looks up the returned id among the
 * graph's state items.
 */
package com.ixdevia.student.spike.feedback

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.ixdevia.student.spike.book.findActivity
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The feedback sheet: a form to write feedback, a receipt after sending, and
// the history of feedback already sent. FeedbackHost shows it whenever
// FeedbackUi holds a pending launch.
@Composable
fun FeedbackHost() {
    val context = LocalContext.current

    /* Attach the graph once and load the latest state. */
    LaunchedEffect(Unit) {
        // The sheet's own launch effect attaches again with its own context before it opens a
        // draft.
        FeedbackGraph.attach(context)
        FeedbackGraph.refresh()
    }

    /* On every resume, refresh if the data is old. */
    LifecycleResumeEffect(Unit) {
        // LifecycleResumeEffect requires its block to end with onPauseOrDispose, so an empty one
        // is given when there is nothing to undo on pause.
        FeedbackGraph.refreshIfOld()
        onPauseOrDispose {}
    }

    val launch by FeedbackUi.launch.collectAsState()
    // A new nonce disposes the previous sheet's remembered and saveable state and builds a fresh
    // one; a null launch removes the sheet entirely.
    launch?.let { key(it.nonce) { FeedbackSheet(it) } }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FeedbackSheet(launch: FeedbackLaunch) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val state by FeedbackGraph.state.collectAsState()

    /* What stays when the sheet is thrown out of memory and rebuilt. */
    var page by rememberSaveable { mutableStateOf(if (launch.history) HISTORY else FORM) }
    var text by rememberSaveable { mutableStateOf("") }
    var kind by rememberSaveable { mutableStateOf(KIND_PROBLEM) }
    // Set once the first draft load has been applied; because it is saved, a recreated sheet keeps
    // its restored text instead of taking the stored draft again.
    var restored by rememberSaveable { mutableStateOf(false) }
    // Holds the id returned by submit; the receipt page finds its item in the graph state by this
    // id.
    var receiptId by rememberSaveable { mutableStateOf("") }

    /* The picture is kept in memory only, not in the saved state; it is gone if
       the process dies while the sheet is open. */
    var image by remember { mutableStateOf<ByteArray?>(null) }
    // The draft handle from openDraft. While it is still null, autosave is skipped and leave()
    // treats the save as failed.
    var token by remember { mutableStateOf<String?>(null) }
    // The baseline that dirty compares against. For example, with savedText "abc" and text "abcd",
    // dirty stays true until an autosave succeeds and copies "abcd" here.
    var savedText by remember { mutableStateOf("") }
    var savedKind by remember { mutableStateOf(KIND_PROBLEM) }

    // Starts false, so the captured picture goes with a submission only after the user ticks the
    // row.
    var attach by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    // True while leave() saves the draft. Together with submitting it forms blocked, which
    // disables the inputs and makes leave() return at once.
    var closing by remember { mutableStateOf(false) }
    // Gates rendering: the sheet draws nothing until the draft load in the launch effect has
    // finished.
    var ready by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }
    // Set from the latest autosave result and read by the draft status line.
    var draftLost by remember { mutableStateOf(false) }
    // Reveals the cancel button after a failed save on leaving; nothing in the sheet clears it
    // again.
    var closeAnyway by remember { mutableStateOf(false) }
    var seeImage by remember { mutableStateOf(false) }

    // Either field differing from the last stored copy counts as unsaved.
    val dirty = text != savedText || kind != savedKind
    val blocked = submitting || closing

    /* Leaving the form saves the draft first; if that fails while text is
       written, the sheet stays open and offers to close anyway. Other pages
       simply close. */
    fun leave(to: String? = null) {
        if (blocked) return
        if (page != FORM) {
            FeedbackUi.close()
            return
        }
        scope.launch {
            closing = true
            val ok = token?.let { FeedbackGraph.saveDraft(launch.where, it, kind, text) } ?: false
            closing = false
            if (!ok && text.isNotBlank()) {
                formError = "খসড়া রাখা যায়নি। লেখাটি রেখে আবার চেষ্টা করো।"
                closeAnyway = true
                return@launch
            }
            // Closing goes through FeedbackUi.close. Switching pages hides the keyboard and
            // refreshes the graph so the history shows current data.
            if (to == null) FeedbackUi.close()
            else {
                keyboard?.hide()
                page = to
                FeedbackGraph.refresh()
            }
        }
    }

    /* Capture the screen (best effort, skipped when opening on the history),
       attach the graph, then load the draft. */
    LaunchedEffect(launch.nonce) {
        // Opening on the history skips the screen capture.
        if (!launch.history) {
            image = runCatching {
                // Prefers the window carried by the launch, else the activity window found from
                // the context. Any exception leaves image null, and the screenshot row is then
                // never shown.
                val shot = launch.window ?: context.findActivity()?.window
                captureFeedbackWindow(shot)
            }.getOrNull()
        }

        FeedbackGraph.attach(context)
        // The draft is looked up per launch location, so each place keeps its own text and kind.
        val draft = FeedbackGraph.openDraft(launch.where)
        token = draft.token
        savedText = draft.text
        savedKind = draft.kind

        /* Text restored by `rememberSaveable` wins; only the first load takes
           the stored draft. */
        if (!restored) {
            // Only the first load copies the stored draft into the editable fields. The baseline
            // above is always updated, so a restored edit still shows as dirty.
            text = draft.text
            kind = draft.kind
            restored = true
        }
        ready = true
        FeedbackGraph.refresh()
    }

    /* Autosave the draft 400 ms after the last change, only when it differs
       from what was saved last. */
    LaunchedEffect(text, kind, page, token, blocked) {
        // Copied to a local so the null check below smart-casts for the save call.
        val current = token
        // Skipping while blocked keeps autosave from running alongside submit or leave's own save.
        // Because blocked is a key, the effect runs again once it turns false.
        if (page != FORM || current == null || blocked || !dirty) return@LaunchedEffect
        // Each change to a key cancels this coroutine and starts a new wait. With a keystroke
        // every 100 ms, nothing is saved until 400 ms after the last one.
        delay(400)
        val saved = FeedbackGraph.saveDraft(launch.where, current, kind, text)
        draftLost = !saved
        // Any edit would have restarted the effect, so text and kind still match what was just
        // saved when they become the new baseline.
        if (saved) {
            savedText = text
            savedKind = kind
        }
    }

    /* While the history is on screen, a job runs from each resume until the
       next pause. */
    LifecycleResumeEffect(page) {
        // The key is page, so switching away from history disposes the effect and cancels the
        // refresh job, just as a pause does.
        val job = if (page == HISTORY) scope.launch { FeedbackGraph.refreshWhileShown() } else null
        onPauseOrDispose { job?.cancel() }
    }

    // Returning before the sheet is drawn hides the form until the token and draft are in place.
    if (!ready) return

    val colors = Bl.colors

    // The lambda passed first is leave(), the same path the close button takes, so a form draft is
    // saved before closing.
    BlSheet({ leave() }, "feedback-sheet") {
        Column(
            Modifier
                .fillMaxWidth()
                .let { if (page == RECEIPT) it else it.fillMaxHeight(0.94f) }
                .imePadding(),
        ) {
            // — Header.
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (page == FORM) "মতামত দিন" else if (page == RECEIPT) "তোমার মতামত" else "আমার মতামত",
                    color = colors.textMain,
                    style = Bl.type.title,
                    modifier = Modifier.weight(1f),
                )
                if (page == FORM) {
                    // Going to the history uses leave(to = HISTORY), so the draft is saved before
                    // the page changes. It is disabled while a save or submit is running.
                    TextButton(
                        onClick = { leave(to = HISTORY) },
                        enabled = !blocked,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = colors.emeraldInk,
                            disabledContentColor = colors.textSub,
                        ),
                        modifier = Modifier.heightIn(min = 44.dp),
                    ) {
                        Text("আমার মতামত", style = Bl.type.small)
                    }
                }
                if (page == HISTORY) {
                    // A spinner stands in for the refresh button while the graph is loading.
                    if (state.loading) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            color = colors.emerald,
                            modifier = Modifier.padding(12.dp).size(20.dp),
                        )
                    } else {
                        BlIconButton(BlIcons.refreshCw, "আপডেট দেখো", FeedbackGraph::refresh)
                    }
                }
                BlIconButton(BlIcons.x, "বন্ধ করো", { leave() })
            }
            HorizontalDivider(Modifier.padding(top = 8.dp), color = colors.cardBorder)

            // With fill off on the receipt page, this column shrinks to its content instead of
            // stretching.
            Column(
                Modifier
                    .weight(1f, fill = page != RECEIPT)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                when (page) {
                    FORM -> {
                        Text(
                            text = "কী জানাতে চাও?",
                            color = colors.textMain,
                            style = Bl.type.label,
                        )
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Picking a kind also clears any shown error, as editing the text
                            // does.
                            FEEDBACK_KINDS.forEach { (key, label) ->
                                FilterChip(
                                    selected = kind == key,
                                    onClick = {
                                        kind = key
                                        formError = null
                                    },
                                    label = { Text(label, style = Bl.type.small) },
                                    enabled = !blocked,
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedLabelColor = colors.emeraldInk,
                                    ),
                                )
                            }
                        }

                        // — Where the feedback is sent from.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(colors.innerBox, RoundedCornerShape(12.dp))
                                .padding(12.dp),
                        ) {
                            Text(
                                text = "যেখান থেকে পাঠাচ্ছ",
                                color = colors.textSub,
                                style = Bl.type.small,
                            )
                            Text(
                                text = launch.where.label,
                                color = colors.textMain,
                                style = Bl.type.small,
                            )
                        }

                        OutlinedTextField(
                            value = text,
                            onValueChange = {
                                if (it.length <= LIMIT) {
                                    text = it
                                    formError = null
                                }
                            },
                            enabled = !blocked,
                            textStyle = Bl.type.body,
                            modifier = Modifier.fillMaxWidth().testTag("feedback-text"),
                            label = { Text(FEEDBACK_KINDS.firstOrNull { it.first == kind }?.second ?: kind) },
                            placeholder = { Text(launch.where.label) },
                            supportingText = { Text("${text.length}/$LIMIT") },
                            maxLines = 7,
                            minLines = 3,
                            colors = OutlinedTextFieldDefaults.colors(
                                cursorColor = colors.emeraldInk,
                                focusedBorderColor = colors.emeraldInk,
                                focusedLabelColor = colors.emeraldInk,
                            ),
                        )

                        // — Optional screenshot.
                        if (image != null) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .toggleable(
                                        value = attach,
                                        enabled = !blocked,
                                        role = Role.Checkbox,
                                        onValueChange = { attach = it },
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(attach, null, Modifier.padding(end = 12.dp))
                                Text(
                                    text = "স্ক্রিনের ছবি যোগ করো",
                                    color = colors.textMain,
                                    style = Bl.type.body,
                                    modifier = Modifier.weight(1f),
                                )
                                Text(
                                    text = "ঐচ্ছিক",
                                    color = colors.textSub,
                                    style = Bl.type.small,
                                )
                            }
                            if (attach) {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(colors.canvas, RoundedCornerShape(12.dp))
                                        .border(1.dp, colors.cardBorder, RoundedCornerShape(12.dp))
                                        .padding(12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    FeedbackPicture(
                                        requireNotNull(image),
                                        Modifier
                                            .size(72.dp, 92.dp)
                                            .clickable(
                                                onClickLabel = "পাঠানোর ছবি বড় করে দেখো",
                                                role = Role.Button,
                                            ) { seeImage = true },
                                    )
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            text = "পাঠানোর আগে দেখে নাও",
                                            color = colors.textMain,
                                            style = Bl.type.small,
                                        )
                                        TextButton(
                                            onClick = { seeImage = true },
                                            colors = ButtonDefaults.textButtonColors(
                                                contentColor = colors.emeraldInk,
                                                disabledContentColor = colors.textSub,
                                            ),
                                        ) {
                                            Text("বড় করে দেখো", style = Bl.type.small)
                                        }
                                    }
                                    // Removing only unticks attach; the captured bytes stay, so
                                    // the picture can be added again.
                                    BlIconButton(BlIcons.x, "ছবি সরাও", { attach = false })
                                }
                            }
                        }

                        if (text.isNotBlank()) {
                            // A failed save takes priority, then a matching baseline reads as
                            // stored, and otherwise a save is pending. The line is shown only once
                            // some non-blank text exists.
                            Text(
                                text = if (draftLost) "খসড়া সেভ হয়নি"
                                else if (!dirty) "খসড়া ফোনে রাখা আছে"
                                else "খসড়া সেভ হচ্ছে…",
                                color = colors.textSub,
                                style = Bl.type.small,
                            )
                        }

                        formError?.let {
                            // The polite live region lets accessibility services read out a new
                            // error without interrupting.
                            Text(
                                text = it,
                                color = colors.roseInk,
                                style = Bl.type.small,
                                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            )
                        }

                        if (closeAnyway) {
                            TextButton(
                                onClick = FeedbackUi::close,
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = colors.emeraldInk,
                                    disabledContentColor = colors.textSub,
                                ),
                            ) {
                                Text("বাতিল করো", style = Bl.type.small)
                            }
                        }
                    }

                    RECEIPT -> {
                        // The receipt shows as done only when the item is found and its pending
                        // flag is false; a missing item shows the offline wording.
                        val item = state.items.firstOrNull { it.optString("requestId") == receiptId }
                        val done = item != null && !item.optBoolean("pending")
                        Column(
                            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Icon(
                                if (done) BlIcons.check else BlIcons.wifiOff,
                                null,
                                Modifier.size(20.dp),
                                tint = if (done) colors.emeraldInk else colors.amberInk,
                            )
                            Text(
                                text = if (done) "মতামত পেয়েছি, ধন্যবাদ!" else "ফোনে রাখা আছে",
                                color = colors.textMain,
                                style = Bl.type.title,
                            )
                            Text(
                                text = if (done) "Readora টিমের উত্তর ও অগ্রগতি ‘আমার মতামত’-এ দেখতে পাবে।"
                                else "এখন নেট না থাকলেও লেখা হারাবে না। সংযোগ পেলে পাঠানো হবে।",
                                color = colors.textSub,
                                style = Bl.type.body,
                            )
                        }
                    }

                    else -> FeedbackHistory(state)
                }
            }

            HorizontalDivider(color = colors.cardBorder)

            // — Actions, always within reach below the scrolling part.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                when (page) {
                    FORM -> {
                        CleanCta(
                            text = if (blocked) "সেভ হচ্ছে…" else "মতামত পাঠাও", icon = BlIcons.send,
                            enabled = !blocked && text.trim().length >= MIN,
                            onClick = {
                                keyboard?.hide()
                                submitting = true
                                formError = null
                                scope.launch {
                                    // checkNotNull turns a null id into an exception carrying the
                                    // graph's current message, or an empty one. That exception,
                                    // like any thrown by submit, ends up in formError.
                                    val sent = runCatching {
                                        // A null id means it was not kept; the graph's message says why.
                                        checkNotNull(FeedbackGraph.submit(
                                            kind, launch.where, text.trim(), if (attach) image else null, token,
                                        )) { FeedbackGraph.state.value.message.orEmpty() }
                                    }
                                    // Cleared before branching, so the form is usable again after
                                    // a failure.
                                    submitting = false
                                    // On success the page moves to the receipt; the draft is not
                                    // touched here.
                                    sent.onSuccess { id ->
                                        receiptId = id
                                        page = RECEIPT
                                    }.onFailure { formError = it.message }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            testTag = "feedback-send",
                        )
                        Text(
                            text = "নেট না থাকলেও ফোনে রাখা যাবে",
                            color = colors.textSub,
                            style = Bl.type.small,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                    }

                    // Moves to the history with a refresh so the new item and its status load.
                    RECEIPT -> CleanCta(
                        text = "আমার মতামত দেখো",
                        onClick = {
                            page = HISTORY
                            FeedbackGraph.refresh()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        testTag = "feedback-view-mine",
                    )

                    else -> CleanCta(
                        text = "নতুন মতামত দাও",
                        onClick = { FeedbackUi.open(launch.where, launch.window) },
                        modifier = Modifier.fillMaxWidth(),
                        icon = BlIcons.send,
                    )
                }
            }
        }
    }

    // The larger preview is a second sheet, shown only while it is requested and a picture exists.
    if (seeImage && image != null) {
        BlSheet({ seeImage = false }, "feedback-image-preview") {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "যে ছবিটি পাঠানো হবে",
                    color = colors.textMain,
                    style = Bl.type.label,
                    modifier = Modifier.weight(1f),
                )
                BlIconButton(BlIcons.x, "ছবি বন্ধ করো", { seeImage = false })
            }
            // The weight lets the picture take the room left between the header and the hint.
            FeedbackPicture(
                requireNotNull(image),
                Modifier.fillMaxWidth().weight(1f).padding(16.dp),
            )
            Text(
                text = "ব্যক্তিগত তথ্য থাকলে ছবিটি সরিয়ে দাও।",
                color = colors.textSub,
                style = Bl.type.small,
                modifier = Modifier.padding(20.dp),
            )
        }
    }
}

/* A preview of the picture, built from bytes already in memory. */
@Composable
private fun FeedbackPicture(bytes: ByteArray, modifier: Modifier) {
    // Decoded once per byte array. decodeByteArray returns null for undecodable data, and then
    // nothing is drawn.
    val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    // Frees the bitmap's pixels when the preview leaves the composition or the bytes change.
    DisposableEffect(bitmap) { onDispose { bitmap?.recycle() } }
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "পাঠানোর স্ক্রিনের ছবি",
            contentScale = ContentScale.Fit,
            modifier = modifier,
        )
    }
}

/**
 * The page values are plain strings so rememberSaveable can store them.
 */
private const val FORM = "form"
private const val RECEIPT = "receipt"
private const val HISTORY = "history"

/**
 * The default kind for a new form and for the baseline before the draft loads.
 */
private const val KIND_PROBLEM = "problem"

/** The kinds of feedback the form offers: the key sent, and its label. */
private val FEEDBACK_KINDS = listOf(
    KIND_PROBLEM to "সমস্যা",
    "idea" to "পরামর্শ",
    "praise" to "ভালো লেগেছে",
)

/* Longest text the field accepts, and the shortest trimmed text that can be sent. */
private const val LIMIT = 1000
/**
 * The send button compares the trimmed length against this value; LIMIT caps the untrimmed length
 * in the field.
 */
private const val MIN = 5
