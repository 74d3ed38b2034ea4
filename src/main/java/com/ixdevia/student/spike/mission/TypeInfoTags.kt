package com.ixdevia.student.spike.mission

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.ixdevia.student.spike.ui.clean.MapTag
import com.ixdevia.student.spike.ui.clean.MapTone

/**
 * A type cell's tags: the state (or the due-now line), the ring label, the pool count, the
 * practice-only tag for thin cells and the self-check tag.
 * Typed `FlowRowScope` so it composes inside a `FlowRow`.
 */
@Composable
internal fun FlowRowScope.TypeInfoTags(sheet: BookCellSheetUi, dueNow: Boolean) {
    // No-question cells get no state tag; otherwise due-now replaces the state label and tone with
    // amber.
    if (sheet.kind != BookSheetKind.NoQuestions) {
        MapTag(
            label = if (dueNow) "রিভিশন প্রয়োজন" else BookBoardCopy.stateLabel(sheet.state),
            modifier = Modifier.testTag("cell-sheet-state"),
            tone = if (dueNow) MapTone.Amber else stateTone(sheet.state),
        )
    }
    // The ring tag is shown for every kind of cell.
    MapTag(sheet.ringLabel, Modifier.testTag("cell-sheet-ring"))
    // The pool tag appears only when a count is present.
    sheet.poolCount?.let { MapTag(BookBoardCopy.poolTag(it), Modifier.testTag("cell-sheet-pool")) }
    // Thin cells get an extra sky-toned practice-only tag.
    if (sheet.kind == BookSheetKind.Thin) {
        MapTag("শুধু অনুশীলন", Modifier.testTag("cell-sheet-thin"), tone = MapTone.Sky)
    }
    // The self-check is shown as its own tag.
    if (sheet.selfChecked) {
        MapTag(
            "নিজে মিলিয়েছি",
            Modifier.testTag("cell-sheet-self-checked"),
            tone = MapTone.Emerald,
        )
    }
}
