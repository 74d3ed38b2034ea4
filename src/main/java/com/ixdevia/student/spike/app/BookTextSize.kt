/*
 * Defines the three reader text sizes and a composable that reads the saved size. The composable
 * reads the shared BookTextSizes state, so its callers recompose when that size changes.
 */
package com.ixdevia.student.spike.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Book reader text size: three levels, MEDIUM by default. */
enum class BookTextSize(val code: String, val label: String, val scale: Float) {
    SMALL("small", "\u099b\u09cb\u099f", 0.8888889f),
    MEDIUM("medium", "\u09ae\u09be\u099d\u09be\u09b0\u09bf", 1f),
    LARGE("large", "\u09ac\u09dc", 1.1666666f);

    companion object {
        val DEFAULT = MEDIUM

        /**
         * Matches by code; a null or unknown code, such as "huge", gives MEDIUM.
         */
        fun of(code: String?): BookTextSize = entries.firstOrNull { it.code == code } ?: DEFAULT
    }
}

/**
 * The remember call runs get once per context, loading the saved size and registering the
 * listener. collectAsState then tracks later changes from set or the listener.
 */
@Composable
fun rememberBookTextSize(): BookTextSize {
    val context = LocalContext.current
    // Loads the saved size once per context.
    remember(context) { BookTextSizes.get(context) }
    return BookTextSizes.flow.collectAsState().value
}
