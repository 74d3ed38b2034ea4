/*
 * Draws one selectable subject row: a round tick marker whose fill and border follow the `on`
 * flag, then the subject text with a subtitle built from its papers. The subtitle comes from
 * OnboardingCopy.subjectMeta, which is fed the short paper names and the total book count across
 * all papers.
 */
package com.ixdevia.student.spike.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.book.ShelfSubject
import com.ixdevia.student.spike.book.paperShort
import com.ixdevia.student.spike.ui.clean.book.CleanColors
import com.ixdevia.student.spike.ui.clean.book.PickText
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.BlColors

/** One row of the subject list — a tick circle, the subject name, its papers and book count. */
private class SubjectRowContent(
    private val on: Boolean,
    private val colors: BlColors,
    private val subject: ShelfSubject,
) : @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit {
    /**
     * Example: two papers holding 3 and 2 books give papers "A, B" (each paperShort) and count 5;
     * a subject with no papers gives an empty string and 0.
     */
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.layout.RowScope) {
        // When on, the 32dp circle is filled and bordered with the CTA face colour; when off, it
        // is transparent with a chipBorder outline, so the row still shows an empty circle.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (on) CleanColors.ctaFace(colors) else Color.Transparent)
                .border(1.5.dp, if (on) CleanColors.ctaFace(colors) else colors.chipBorder, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The tick is drawn only when selected; otherwise the box stays empty.
            if (on)
                // A null contentDescription leaves the tick out of accessibility output, since the
                // row text already names the subject.
                Icon(
                    imageVector = BlIcons.check,
                    contentDescription = null,
                    tint = CleanColors.onCta(colors),
                    modifier = Modifier.size(16.dp),
                )
        }
        // The subtitle lists the subject's papers and its total book count.
        PickText(
            scope,
            name = subject.name,
            meta = OnboardingCopy.subjectMeta(
                papers = subject.papers.joinToString(", ") { it.paperShort() },
                count = subject.papers.sumOf { it.books.size },
            ),
        )
    }
}
