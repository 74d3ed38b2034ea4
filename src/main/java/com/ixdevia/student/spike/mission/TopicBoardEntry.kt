package com.ixdevia.student.spike.mission

import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.app.Navigator

/**
 * Forwards unchanged to TopicBoardScreen; branchId defaults to null there too.
 */
@Composable
fun TopicBoardEntry(nav: Navigator, topicId: String, branchId: String? = null) {
    TopicBoardScreen(nav = nav, topicId = topicId, branchId = branchId)
}
