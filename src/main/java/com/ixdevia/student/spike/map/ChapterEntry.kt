package com.ixdevia.student.spike.map

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.app.Navigator

/**
 * Entry point that opens the chapter screen for [chapterKey].
 */
@Composable
fun ChapterEntry(nav: Navigator, chapterKey: String) {
    // Passes chapterKey through unchanged; this entry adds no logic of its own.
    ChapterScreen(nav, chapterKey)
}
