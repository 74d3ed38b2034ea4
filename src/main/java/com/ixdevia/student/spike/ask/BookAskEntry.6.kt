package com.ixdevia.student.spike.ask

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.engine.CardAsk
import com.ixdevia.student.spike.learn.engine.CardJson
import com.ixdevia.student.spike.ui.card.LearnCardView
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * Only the answer text is passed on. Other fields of the stored reply are ignored.
 */
private fun turnViewReply(function: (String) -> Unit, reply: StoredReply) {
    function(reply.answer)
}

@Composable
private fun LocalView(
    thread: AskThread, i: Int, turn: LocalTurn,
    papers: List<LoadedPaper>, engine: BookEngine, shelf: List<MyBook>,
    offline: Boolean, speaking: Boolean, onPromptTap: (String) -> Unit,
) {
    // Per-turn tag prefix, so each turn's cards get distinct test tags such as
    // "ask-local-3-working".
    val persona = "ask-local-$i"
    when (turn.kind) {
        LocalKind.Prompt -> LocalVerdictCard(
            label = "বইয়ের উত্তরের সাথে মিলিয়ে দেখা",
            text = "ঠিক আছে, তোমার উত্তরটা লিখে পাঠাও: অপশনের অক্ষর (যেমন ‘গ’) বা যে মান এসেছে। আমি মিলিয়ে দেখব, উত্তর বলে দেব না।",
            verdict = null, already = false,
            tapKey = thread.id + "-" + i,
            persona = persona,
            icon = BlIcons.pencil,
        )
        LocalKind.Attempt -> {
            // Option letters carry no quote of their own: look the mcq up again
            // so a letter can be turned into the option text it stands for.
            val askItem = turn.item
            // Keyed on papers.size and shelf, so the lookup reruns when papers load or the shelf
            // changes. A throwing lookup becomes null, and then every letter cites as "".
            val mcq = remember(askItem, papers.size, shelf) {
                if (askItem == null) null else runCatching { engine.askMcq(askItem, shelf) }.getOrNull()
            }
            val citeOption: (String) -> String = remember(mcq, papers) {
                { letter ->
                    mcq?.options?.firstOrNull { it.label == letter }?.let { quoteText(papers, it.lines, 120) } ?: ""
                }
            }
            // ∴-solution quotes, truncated so a dense word problem stays one card
            //  — computed only on a right verdict while the turn was not already solved.
            val solution = remember(mcq, turn.right) {
                // A blank quote is dropped as well, so no empty solution block is shown.
                if (!turn.right || turn.already) null
                else mcq?.solution?.takeIf(List<LineRef>::isNotEmpty)?.let { quoteText(papers, it, 600) }?.takeIf(String::isNotBlank)
            }
            // The reveal action appears only while unrevealed and with a non-null item. Tapping it
            // resends that item through onPromptTap.
            LocalVerdictCard(
                "বইয়ের উত্তরের সাথে মিলিয়ে দেখা", AskAttempt.text(turn, citeOption), turn.right, turn.right && !turn.already,
                thread.id + "-" + i, persona, solution,
                revealedBody = if (turn.revealed) AskAttempt.revealedText(turn, citeOption) else null,
                onReveal = if (AskAttempt.offersReveal(turn) && !turn.revealed && turn.item != null) ({ onPromptTap(turn.item) }) else null,
            )
        }
        LocalKind.Check -> {
            // A result of "help" gives a neutral (null) verdict. Any value other than "right" or
            // "help" counts as wrong.
            LocalVerdictCard(
                "AI-এর প্রশ্নের উত্তর মিলিয়ে দেখা", AskAttempt.checkText(turn),
                when (turn.result) { "right" -> true; "help" -> null; else -> false },
                turn.right, thread.id + "-" + i, persona,
            )
            // The AI's own walkthrough renders in a separate "AI উত্তর" card,
            //  never in the cited solution block above.
            turn.working?.takeIf { turn.right || turn.final }?.let { stored ->
                // On the final card, append a coach note to the stored text.
                val workingFull = if (turn.final) stored + "\n\nপরের বার নিজে চেষ্টা করো; আটকালে জিজ্ঞেস করো।" else stored
                // Keyed on offline and speaking as well as the text, so the card rebuilds when
                // either mode flips. If building the card throws, the working card is simply not
                // shown.
                remember(workingFull, offline, speaking) { runCatching { CardJson.ask(listOf(CardAsk("AI উত্তর", "AI উত্তর", AskAiText.blocks(workingFull), null, "ai")), offline, speaking) }.getOrNull() }?.let {
                    LearnCardView(it, { }, Modifier.fillMaxWidth().testTag(persona + "-working"))
                }
            }
        }
    }
}

@Composable
private fun ReportLink(onClick: () -> Unit, tag: String) {
    val cs = Bl.colors
    // Quiet icon + caption on a 44dp-tall tap target.
    Row(
        modifier = Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 8.dp)
            .semantics(mergeDescendants = true) {}.testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null content description because the merged row is labelled by the caption text beside
        // it.
        Icon(BlIcons.flag, null, Modifier.size(16.dp), tint = cs.textSub)
        Text("ভুল মনে হচ্ছে?", color = cs.textSub, style = Bl.type.small, fontWeight = FontWeight.SemiBold)
    }
}
