package com.ixdevia.student.spike.ask

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects chat scroll positions. A user scroll (not an automatic one) that moves the
 * position clears the landing target and stops following when it goes up; coming within
 * [near] of the bottom resumes following and clears the unseen marker.
 */
internal class BookAskEntryScrollCollector(
    private val chat: ScrollState,
    private val last: Ref.IntRef,
    private val near: Int,
    private val autoScrollDelegate: MutableState<Boolean>,
    private val landOnDelegate: MutableIntState,
    private val followingDelegate: MutableState<Boolean>,
    private val unseenDelegate: MutableState<Boolean>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // Only a user gesture that actually moves the position counts. Automatic scrolls and
        // repeated positions keep the landing target and following state as they are.
        if (chat.isScrollInProgress && !autoScrollDelegate.value && value != last.element) {
            landOnDelegate.intValue = -1
            if (value < last.element) {
                followingDelegate.value = false
            }
        }
        // This check comes after the user branch, so a user scroll up that ends within near of the
        // bottom still resumes following.
        if (chat.maxValue - value <= near) {
            followingDelegate.value = true
            unseenDelegate.value = false
        }
        last.element = value
    }
}
