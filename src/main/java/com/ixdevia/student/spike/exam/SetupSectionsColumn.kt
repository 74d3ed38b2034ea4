/*
 * Lays out the chapter section of the exam setup: a label, a non-scrolling row of chapter chips,
 * an optional link that opens the topics sheet, and at most one warning line below. The
 * chosen-chapter state and the length state are handed down to ChapterChipsRow, which rewrites
 * them on each tap. This column reads the chosen list back to rebuild the chips and to decide
 * which warning, if any, to show.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamSource
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.clean.ExamChipRow
import com.ixdevia.student.spike.ui.clean.ExamLink
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel
import com.ixdevia.student.spike.ui.icons.BlIcons

internal class SetupSectionsColumn(
    val snapshot: LearningSnapshot,
    val all: List<String>,
    val sheetDelegate: MutableState<String?>,
    val probe: SetupSupply?,
    val supply: Int,
    val format: ExamFormat,
    val source: ExamSource,
    val chosenDelegate: MutableState<List<String>>,
    val lengthDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        ExamSectionLabel(title = "\u0985\u09A7\u09CD\u09AF\u09BE\u09DF")
        val course = snapshot.course
        val chosen = chosenDelegate.value
        // Reading chosen here and using it as a key means any change to the selection rebuilds the
        // chip list, so each chip's selected flag follows the state.
        val chips = remember(course, all, chosen) {
            ExamClean.chapterChips(snapshot.course, all, chosenDelegate.value)
        }
        ExamChipRow(
            tag = "setup-chapters",
            scrollable = false,
            content = {
                ChapterChipsRow(
                    chips = chips,
                    chosenDelegate = chosenDelegate,
                    all = all,
                    lengthDelegate = lengthDelegate,
                )(this)
            },
        )
        // The link appears only when all holds two or more entries; with one entry or none it is
        // left out.
        if (all.size > 1) {
            val openTopics = remember(sheetDelegate) {
                {
                    sheetDelegate.value = "topics"
                }
            }
            ExamLink(
                text = "\u099F\u09AA\u09BF\u0995 \u09A7\u09B0\u09C7 \u09AC\u09BE\u099B\u09CB",
                onClick = openTopics,
                trailing = BlIcons.chevronRight,
                testTag = "setup-topics",
            )
        }
        // The empty-selection warning takes precedence over the empty-pool one. The pool warning
        // is checked only once something is chosen, and only when probe is non-null and the supply
        // is zero.
        val nothingChosen = chosenDelegate.value.isEmpty()
        if (nothingChosen) {
            ToneLine(
                text = "\u0985\u09A8\u09CD\u09A4\u09A4 \u098F\u0995\u099F\u09BE \u099F\u09AA\u09BF\u0995 \u09AC\u09C7\u099B\u09C7 \u09A8\u09BE\u0993",
                tone = NoteTone.Rose,
                tag = "setup-pick-topic",
            )
        } else {
            if (probe != null && supply == 0) {
                ToneLine(
                    text = emptyReason(format, source),
                    tone = NoteTone.Rose,
                    tag = "setup-pool-empty",
                )
            }
        }
    }
}
