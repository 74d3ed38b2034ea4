/*
 * Shows the student's sent feedback as a filterable list of expandable cards. FeedbackHistory
 * reads the items, unread ids, loading flag and message from FeedbackState, applies the saved
 * filter, and draws one FeedbackHistoryCard per item, keyed by its id. Each card works out its
 * status text, colour and local time from its own JSON. When a card is opened while unread, it
 * reports its revision to FeedbackGraph.markRead through markRevisionSeen. Waiting items offer
 * resend buttons that go to FeedbackGraph.retry, and sent items offer to copy a shortened receipt
 * id.
 */
package com.ixdevia.student.spike.feedback

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.ui.clean.CleanPill
import com.ixdevia.student.spike.ui.icons.BookReaderIcons
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.text.isBlank
import kotlin.text.take
import kotlin.text.uppercase

/**
 * Emits its texts, filter row and cards directly, with no container of its own, so the caller's
 * layout decides how they are stacked and spaced.
 */
@Composable
fun FeedbackHistory(state: FeedbackState) {
    val c = Bl.colors
    val scope = rememberCoroutineScope()
    // Held with rememberSaveable so the chosen filter survives recreation. The pills write "all",
    // "answered" or "waiting"; any other value falls to the else branch and shows every item.
    val filter = rememberSaveable { mutableStateOf("all") }
    Text(
        "উত্তর ও অগ্রগতি এখানে দেখবে। নতুন আপডেট আলাদা করে চিহ্নিত থাকবে।",
        color = c.textSub,
        style = Bl.type.small,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { FeedbackFilters(c, filter) }
    state.message?.let { Text(it, color = c.textSub, style = Bl.type.small) }
    // The two filters can overlap or both miss an item. A pending item that already has a reply
    // shows under both "answered" and "waiting". A "resolved" item with a blank reply is in
    // neither and appears only under "all".
    val visible = state.items.filter { item ->
        when (filter.value) {
            "answered" -> replyOf(item).isNotBlank()
            "waiting" -> item.optBoolean("pending") || (item.optString("status") != "resolved" && replyOf(item).isBlank())
            else -> true
        }
    }
    // The empty-state title depends on why the list is empty. Loading with no items shows the
    // loading text, no items at all shows the never-sent text, and otherwise the current filter
    // has hidden every item.
    if (visible.isEmpty()) {
        val title = when {
            state.loading && state.items.isEmpty() -> "মতামত আসছে…"
            state.items.isEmpty() -> "এখনো কোনো মতামত পাঠাওনি"
            else -> "এই তালিকায় এখন কোনো মতামত নেই"
        }
        Text(
            title,
            color = c.textMain,
            style = Bl.type.label,
        )
        // The hint is held back while loading so it does not contradict the loading title.
        if (!state.loading) {
            Text(
                if (state.items.isEmpty()) {
                    "সমস্যা, পরামর্শ বা ভালো লাগার কথা জানাও।"
                } else {
                    "অন্য ফিল্টার দিয়ে দেখো।"
                },
                color = c.textSub,
                style = Bl.type.body,
            )
        }
    }
    // Keying by id keeps each card's saved expanded state attached to the same item when the list
    // changes order or content.
    visible.forEach { feedback ->
        key(feedback.optString("id")) {
            FeedbackHistoryCard(
                item = feedback,
                unread = state.unreadIds.contains(feedback.optString("id")),
                seen = { revision ->
                    scope.launch { markRevisionSeen(feedback, revision) }
                },
                onResend = { withImage ->
                    scope.launch { resend(feedback, withImage) }
                },
            )
        }
    }
}

@Composable
private fun FeedbackFilters(c: BlColors, value: MutableState<String>) {
    // Each pill is selected when its key equals the shared value, and tapping it writes that key
    // back, which refilters the list in FeedbackHistory.
    listOf("all" to "সব", "answered" to "উত্তর এসেছে", "waiting" to "অপেক্ষায়").forEach { (key, label) ->
        CleanPill(label, value.value == key, "feedback-filter-$key") { value.value = key }
    }
}

/**
 * Draws one feedback item: a clickable summary header and, when expanded, the reply plus either
 * resend or copy actions. All changes to the item's data go back through the seen and onResend
 * callbacks.
 */
@Composable
private fun FeedbackHistoryCard(
    item: JSONObject,
    unread: Boolean,
    seen: (Long) -> Unit,
    onResend: (Boolean) -> Unit,
) {
    val c = Bl.colors
    // Keyed by the item's id, so the open or closed state is saved per item and restored after
    // recreation.
    val expanded = rememberSaveable(item.optString("id")) { mutableStateOf(false) }
    // Plain remember, so the "copied" label resets when the card is recreated, but not between
    // taps.
    val copied = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    val pending = item.optBoolean("pending")
    val blocked = item.optBoolean("blocked")
    // A locally pending flag overrides whatever server status the item carries. Blocked only
    // changes the wording among pending items.
    val status =
        if (pending) {
            if (blocked) "পাঠানো হয়নি" else "পাঠানোর অপেক্ষায়"
        } else {
            when (item.optString("status")) {
                "reviewing" -> "দেখা হচ্ছে"
                "resolved" -> "সমাধান হয়েছে"
                else -> "পাঠানো হয়েছে"
            }
        }
    // Pending items take the amber ink, resolved items the emerald ink, and everything else the
    // sky ink.
    val color =
        when {
            pending -> c.amberInk
            item.optString("status") == "resolved" -> c.emeraldInk
            else -> c.skyInk
        }
    // createdAt must be an ISO instant. It is formatted in the bn-BD locale and the device zone,
    // then passed through bnDigits. A missing or unparsable value gives an empty time.
    val time =
        runCatching {
            val formatter =
                DateTimeFormatter.ofPattern("d MMM · HH:mm", Locale.forLanguageTag("bn-BD"))
                    .withZone(ZoneId.systemDefault())
            bnDigits(formatter.format(Instant.parse(item.getString("createdAt"))))
        }.getOrDefault("")
    // A missing revision reads as 0 for the effect key but is reported as 1 when marking it seen.
    val revision = item.optLong("revision")
    // Restarts whenever the card opens or closes or the revision changes, so a new revision
    // arriving while the card is open and unread is reported again. unread is read when the effect
    // starts and is not a key.
    LaunchedEffect(expanded.value, revision) {
        if (expanded.value && unread) seen(item.optLong("revision", 1L))
    }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(c.canvas, RoundedCornerShape(16.dp))
                .border(
                    1.dp,
                    if (unread) c.emeraldInk else c.cardBorder,
                    RoundedCornerShape(16.dp),
                ),
    ) {
        // The whole header toggles expansion. The click label tells accessibility services whether
        // the tap opens or closes the card.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClickLabel = if (expanded.value) "বিস্তারিত বন্ধ করো" else "মতামত ও উত্তর দেখো",
                        role = Role.Button,
                    ) { expanded.value = !expanded.value }
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(status, color = color, style = Bl.type.small, modifier = Modifier.weight(1f))
                if (unread) Text("নতুন আপডেট", modifier = Modifier.padding(end = 8.dp), color = c.emeraldInk, style = Bl.type.small)
                Icon(
                    imageVector = if (expanded.value) BlIcons.minus else BlIcons.chevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = c.textSub,
                )
            }
            // Collapsed cards clamp the feedback text to two lines with an ellipsis; expanded
            // cards show it in full.
            Text(
                item.optString("text"),
                color = c.textMain,
                style = Bl.type.body,
                maxLines = if (expanded.value) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The context label is empty when the item has no "context" object or no label in it.
            Text(
                item.optJSONObject("context")?.optString("label").orEmpty(),
                color = c.textSub,
                style = Bl.type.small,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(time, color = c.textSub, style = Bl.type.small)
                // The "see reply" hint appears only while collapsed and only when replyOf finds a
                // non-blank reply.
                if (!expanded.value && replyOf(item).isNotBlank()) Text("উত্তর দেখো", color = c.emeraldInk, style = Bl.type.small)
            }
        }
        if (expanded.value) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val reply = replyOf(item)
                // A pending item with no reply shows nothing in this slot. Its pending note below
                // explains the state instead.
                if (reply.isNotBlank()) {
                    HorizontalDivider(color = c.cardBorder)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(BookReaderIcons.messageCircle, null, modifier = Modifier.size(20.dp), tint = c.emeraldInk)
                        Text("Pagewise টিমের উত্তর", color = c.textMain, style = Bl.type.label)
                    }
                    Text(reply, color = c.textMain, style = Bl.type.body)
                } else if (!pending) {
                    Text("উত্তর এলে এখানে দেখতে পাবে।", color = c.textSub, style = Bl.type.small)
                }
                if (pending) {
                    // A blank or missing note falls back to the stored-on-phone text.
                    Text(
                        item.optString("note")
                            .ifBlank { "মতামত ফোনে রাখা আছে। সংযোগ পেলে পাঠানো হবে।" },
                        color = c.textSub,
                        style = Bl.type.small,
                    )
                    // The main button always calls onResend(true), so retry gets withoutImage =
                    // false. Only the label changes with hasImage.
                    TextButton(
                        onClick = { onResend(true) },
                        modifier = Modifier.heightIn(min = 44.dp),
                        colors = ButtonDefaults.textButtonColors(contentColor = c.emeraldInk, disabledContentColor = c.textSub),
                    ) { Text(if (item.optBoolean("hasImage")) "ছবিসহ পাঠাও" else "ছবি ছাড়া পাঠাও") }
                    // The second button appears only when the item allows dropping its image. It
                    // resends with withoutImage = true.
                    if (item.optBoolean("canDropImage")) {
                        TextButton(
                            onClick = { onResend(false) },
                            modifier = Modifier.heightIn(min = 44.dp),
                            colors = ButtonDefaults.textButtonColors(contentColor = c.emeraldInk, disabledContentColor = c.textSub),
                        ) { Text("ছবি ছাড়া পাঠাও") }
                    }
                } else {
                    // The copied receipt is the first 12 characters of the id, uppercased.
                    // getSystemService can return null, and the copied label is still set in that
                    // case.
                    TextButton(
                        onClick = {
                            clipboard?.setPrimaryClip(
                                ClipData.newPlainText("Pagewise", item.optString("id").take(12).uppercase()),
                            )
                            copied.value = true
                        },
                        modifier = Modifier.heightIn(min = 44.dp),
                        colors = ButtonDefaults.textButtonColors(contentColor = c.emeraldInk, disabledContentColor = c.textSub),
                    ) {
                        Text(if (copied.value) "রসিদ নম্বর কপি হয়েছে" else "রসিদ নম্বর কপি করো")
                    }
                }
            }
        }
    }
}

/** The subtitle of the "my feedback" rows: how many sent items have an update not yet seen. */
fun historyMeta(unread: Int): String =
    if (unread > 0) "${bnDigits(unread.toString())}টি নতুন আপডেট" else "উত্তর ও অগ্রগতি দেখো"

/** Records that the open card's [revision] was seen. */
private suspend fun markRevisionSeen(item: JSONObject, revision: Long) =
    FeedbackGraph.markRead(item.optString("id"), revision)

/** The item's reply. optString turns a JSON null into the text "null", so that literal is treated
 *  as no reply. */
private fun replyOf(item: JSONObject): String = item.optString("reply").takeUnless { it == "null" }.orEmpty()

/** Sends a waiting item again, with its picture or without it. */
private suspend fun resend(item: JSONObject, withImage: Boolean) =
    FeedbackGraph.retry(item.optString("id"), withoutImage = !withImage)
