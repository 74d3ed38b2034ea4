/*
 * Renders one selectable chip per chapter entry. Tapping a chip replaces the shared chosen list
 * with the result of ExamClean.toggleChapter and writes -1 into the shared length state, so every
 * chapter toggle also resets the length choice.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChapterChipsRow(
    val chips: List<ChapterChip>,
    val chosenDelegate: MutableState<List<String>>,
    val all: List<String>,
    val lengthDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        for (chip in chips) {
            val title = ExamClean.chipLabel(chip)
            val c = chip.some
            // The keys cover every value the click lambda captures. When any of them changes, a
            // new lambda is built, so a chip never keeps one that holds an old chip or list.
            val onClick = remember(chosenDelegate, chip, all, lengthDelegate) {
                {
                    chosenDelegate.value = ExamClean.toggleChapter(chip, all, chosenDelegate.value)
                    lengthDelegate.intValue = -1
                }
            }
            ChoiceChip(
                label = title,
                selected = c,
                onClick = onClick,
                tag = "setup-chapter-" + chip.chapterId,
                enabled = true,
            )
        }
    }
}
