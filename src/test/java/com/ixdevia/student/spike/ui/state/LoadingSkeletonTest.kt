/*
 * Robolectric Compose tests of the loading and offline states. The first test keeps one
 * composition and switches a state-held kind through every SkeletonKind, so each switch must
 * recompose before its tags are checked. The second test checks the offline state's action by
 * counting calls to the lambda it is given.
 */
package com.ixdevia.student.spike.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadingSkeletonTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun eachKindDrawsItsOwnSkeletonReadAsOneLoadingNode() {
        // This is held in Compose state so that assigning it in the loop recomposes the single
        // content set below, since a compose rule accepts setContent only once per test.
        var kind by mutableStateOf(SkeletonKind.List)
        rule.setContent { LoadingSkeleton(kind) }
        for (k in SkeletonKind.entries) {
            kind = k
            // Lets the recomposition for the new kind finish before any node is looked up, so the
            // checks never see the previous kind's tree.
            rule.waitForIdle()
            // The tag comes from the lower-cased enum name, so SkeletonKind.List is looked up as
            // skeleton-list.
            rule.onNodeWithTag("skeleton-${k.name.lowercase()}")
                .assert(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("লোড হচ্ছে")))
            // Only the list shape has rows; the others draw cards or the board.
            rule.onAllNodesWithTag("skeleton-row", useUnmergedTree = true).assertCountEquals(if (k == SkeletonKind.List) 4 else 0)
        }
    }

    @Test
    fun offlineStateRetriesThroughItsAction() {
        var retried = 0
        rule.setContent { OfflineState("বইয়ের তালিকা আসেনি", "ইন্টারনেট বন্ধ", "আবার চেষ্টা করো", { retried++ }, tag = "shelf-retry") }
        rule.onNodeWithText("বইয়ের তালিকা আসেনি").assertExists()
        rule.onNodeWithTag("shelf-retry").performClick()
        // Exactly 1 after one click shows that the action runs once per tap and is not called on
        // first composition.
        assertEquals(1, retried)
    }
}
