/*
 * A stateless nested-scroll connection that swallows every leftover drag and fling at the point
 * where it is installed.
 */
package com.ixdevia.student.spike.ui.sheet

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Takes whatever scroll and fling the content leaves over, so none of it reaches the sheet and
 * the sheet is not dragged from its content. Scrollable children still scroll first.
 */
internal object ConsumeAllScroll : NestedScrollConnection {
    /**
     * Runs after the children have scrolled; returning all of available leaves the parent nothing.
     */
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset = available

    /**
     * Likewise returns the whole leftover velocity, so no fling momentum passes upward.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = available
}
