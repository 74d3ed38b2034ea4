package com.ixdevia.student.spike.resources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The lesson player.
 */
@Composable
fun SceneView(json: String, onTap: (SceneTap) -> Unit, modifier: Modifier = Modifier) {
  // AndroidView keeps the view from its first composition, so a captured
  // callback would go stale; read the latest one through State instead.
  val onTapState by rememberUpdatedState(onTap)
  // Bumped by the view when it asks to be rebuilt; keys the AndroidView below.
  val revival = remember { mutableIntStateOf(0) }
  // dark reaches the view only in factory, so a theme change shows only once the view is rebuilt.
  val dark = Bl.colors.dark
  val paper = Bl.colors.card.toArgb()
  // The tap bounds come from this scene's JSON.
  val targets = remember(json) { SceneTargets.of(json) }
  // A new key discards the old view through onRelease and runs factory again for a fresh one.
  key(revival.intValue) {
    AndroidView(
      factory = { ctx ->
        SceneWebView(ctx) { revival.intValue++ }.apply {
          setBackgroundColor(paper)
          open(dark)
        }
      },
      modifier = modifier.testTag("scene-player"),
      onRelease = { it.dispose() },
    ) { v ->
      v.setBackgroundColor(paper)
      // Posted to the view's queue instead of being called inside the URL callback. URLs that are
      // not taps are dropped.
      v.render(json) { url -> SceneTaps.tap(url, targets)?.let { t -> v.post { onTapState(t) } } }
    }
  }
}
