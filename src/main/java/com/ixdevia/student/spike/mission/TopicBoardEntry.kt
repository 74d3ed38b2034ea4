package com.ixdevia.student.spike.mission

import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.app.Navigator

/**
 * Forwards unchanged to TopicBoardScreen; patternId defaults to null there too.
 */
@Composable
fun TopicBoardEntry(nav: Navigator, topicId: String, patternId: String? = null) {
    TopicBoardScreen(nav = nav, topicId = topicId, patternId = patternId)
}
