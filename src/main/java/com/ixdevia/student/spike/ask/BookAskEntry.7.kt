package com.ixdevia.student.spike.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.ui.card.MathText
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * A folded answer row: its label, a three-line plain preview of the answer
 * (TeX passed through [MathText]), and a "পুরোটা ›" link — or the sparkle
 * line "আঁকা ছবি আছে · পুরোটা দেখো ›" once a drawing exists for it.
 */
@Composable
private fun FoldedAnswer(
    label: String,
    through: String,
    tag: String,
    onToggle: () -> Unit,
    drawn: Boolean = false,
) {
    val colors = Bl.colors
    // The preview is recomputed only when the answer text changes; toggling or recomposition with
    // the same text reuses it.
    val shown = remember(through) {
        // TeX that fails to render is kept as its source
        AskThreadRules.plainAnswer(through) { latex ->
            runCatching { MathText.display(latex).text }.getOrDefault(latex)
        }
    }
    // The click sits before the padding so the whole card, padding included, is the tap target,
    // and heightIn keeps it at least 44dp tall.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(16.dp))
            .border(1.dp, colors.cardBorder, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClickLabel = "পুরোটা ›", onClick = onToggle)
            .heightIn(min = 44.dp)
            .padding(14.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text = label, color = colors.textSub, style = Bl.type.small, fontWeight = FontWeight.Bold)
        Text(
            text = shown, color = colors.textMain, style = Bl.type.body,
            maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
        // When a drawing exists, its line replaces the plain link instead of appearing beside it.
        // Both still invite opening the full answer.
        if (drawn) {
            Text(
                text = "AI-এর আঁকা ছবি আছে · পুরোটা দেখো ›",
                color = colors.skyInk, style = Bl.type.small, fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("$tag-drawn"),
            )
        } else {
            Text(
                text = "পুরোটা ›",
                color = colors.emeraldInk, style = Bl.type.small, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The quiet "আঁকা ছবি আছে · পুরোটা দেখো ›" affordance. Tapping it runs
 * [onClick].
 */
@Composable
fun DrawingLink(onClick: () -> Unit, tag: String) {
    val colors = Bl.colors
    Row(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp)
            .semantics(mergeDescendants = true) {}
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the text beside it carries the spoken label.
        Icon(imageVector = BlIcons.sparkles, contentDescription = null,
            tint = colors.skyInk, modifier = Modifier.size(16.dp))
        Text(
            text = "AI-এর আঁকা ছবি আছে · পুরোটা দেখো ›",
            color = colors.skyInk, style = Bl.type.small,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The draw subject for an entry opening: the subject of its paper. A Line
 * entry resolves its first anchor ref; a Question entry its first asked-about
 * ref. Without a paper it falls back to the key's book; any failure yields
 * null.
 */
internal fun drawSubjectOf(
    papers: List<LoadedPaper>,
    key: AskThreadKey,
    about: List<LineRef>,
    topicId: String?,
): String? = runCatching {
    // Any exception while resolving, such as a bad ref or a missing map, makes the whole lookup
    // return null.
    val shelf = AskShelf(papers)
    // Unparseable refs and refs without a stub are skipped, and the first one that resolves wins.
    // If no branch finds a paper, the paper of the key's book is used.
    val paper = when (key) {
        is AskThreadKey.Line -> key.refs.asSequence()
            .mapNotNull { LineRef.parse(it)?.let { ref -> shelf.stub(ref.pageId)?.first } }
            .firstOrNull()
        is AskThreadKey.Question -> about.asSequence()
            .mapNotNull { shelf.stub(it.pageId)?.first }
            .firstOrNull()
        is AskThreadKey.Topic -> {
            // A Topic thread's paper is the first one whose topic map holds the node.
            val id = key.topicId ?: topicId
            // The key's own topic id takes precedence over the passed one.
            if (id != null)
                papers.firstOrNull { it.paper.topicMap.node(id) != null }
            else null
        }
    } ?: key.bookId?.let { shelf.paperOfBook(it) }
    AskDrawRules.subjectOf(paper?.paper?.topicMap?.paperId)
}.getOrNull()
