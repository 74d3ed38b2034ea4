package com.ixdevia.student.spike.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ixdevia.student.spike.ui.BlBottomNav
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The tabbed home. Content fills the space above a single [BlBottomNav], which reflects
 * and changes the [Navigator]'s selected tab.
 */
@Composable
internal fun MainScaffold(
    nav: com.ixdevia.student.spike.app.Navigator,
    content: @Composable () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Bl.colors.canvas)
            .testTag("main-scaffold"),
    ) {
        // weight(1f) gives the content all height the nav does not take, so the nav stays pinned
        // to the bottom edge.
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
        // The nav's emphasis follows the navigator's tabEmphasis.
        com.ixdevia.student.spike.ui.BlBottomNav(
            selected = nav.selected.value,
            onSelect = { nav.selectTab(it) },
            emphasized = nav.tabEmphasis,
        )
    }
}
