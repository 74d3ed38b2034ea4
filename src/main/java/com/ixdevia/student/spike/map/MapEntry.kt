package com.ixdevia.student.spike.map

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.app.Navigator

/** Nav entry — forwards the navigation model ([Navigator]) into the map screen. */
@Composable
fun MapEntry(nav: Navigator) {
    // Passes the navigator straight through; nothing is held at this level.
    MapScreen(nav)
}
