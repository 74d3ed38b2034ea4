package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.qbank.AliasCandidate
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamLink
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import java.util.Locale

@Composable
private fun ProblemView(problem: BankProblem, onShowAll: () -> Unit, onCandidate: (AliasCandidate) -> Unit) {
    val colors = Bl.colors
    // Locale.ROOT keeps the tag the same on every device; a locale-sensitive lowercase such as
    // Turkish would change the letter i and break lookups by tag.
    val kindTag = problem.kind.name.lowercase(Locale.ROOT)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("bank-problem-$kindTag"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Merge icon and title into a single focus stop for TalkBack.
        Row(Modifier.semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.Top) {
            // The icon is decorative; TalkBack reads the title through the merged row.
            Icon(problemIcon(problem.kind), contentDescription = null, tint = colors.textSub,
                modifier = Modifier.padding(top = 4.dp).size(16.dp))
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the title the remaining width so long titles wrap beside the icon.
            ExamMeta(problem.title, Modifier.weight(1f).testTag("bank-problem-title"))
        }
        // A null detail emits nothing, so no blank gap appears.
        problem.detail?.let { ExamMeta(it, Modifier.testTag("bank-problem-detail")) }
        // Leaving out an empty FlowRow also avoids an extra 8dp gap from the column's spacing.
        if (problem.candidates.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tags follow list position, so reordering candidates changes which pill each tag
                // finds.
                problem.candidates.forEachIndexed { i, candidate ->
                    FilterPill(candidate.label, false, { onCandidate(candidate) },
                        "bank-candidate-$i", contentDescription = candidate.label)
                }
            }
        }
        if (problem.offerShowAll) {
            ExamLink("সব দেখাও", onShowAll, icon = BlIcons.refreshCw, testTag = "bank-problem-show-all")
        }
    }
}

// Icon shown beside a problem's title.
fun problemIcon(kind: BankProblemKind): ImageVector = when (kind) {
    // This when has no else, so adding a kind fails to compile until it gets an icon.
    BankProblemKind.Empty -> BlIcons.Search
    BankProblemKind.NotHeld -> BlIcons.BookOpen
    BankProblemKind.SyllabusUnknown -> BlIcons.CalendarCheck
    BankProblemKind.Ambiguous, BankProblemKind.UnknownValue -> BlIcons.HelpCircle
    BankProblemKind.InvalidRange, BankProblemKind.Unsupported -> BlIcons.X
}
