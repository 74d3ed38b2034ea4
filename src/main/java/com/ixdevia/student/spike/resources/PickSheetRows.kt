package com.ixdevia.student.spike.resources

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Body of the pick sheet: one row per resource view; the last row is marked as such. */
internal class PickSheetRows(
    val list: List<ResView>,
    val scope: ResScope,
    val onOpen: (ResView) -> Unit
) {
    /**
     * Run inside a sheet's column content. Each row's tap passes that row's own view to onOpen.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column {
            list.forEachIndexed { index, view ->
                val face = scope.face(view)
                // Only the final row gets true for its last flag. An empty list renders no rows.
                ResRow(face, { onOpen(view) }, index == list.lastIndex)
            }
        }
    }
}
