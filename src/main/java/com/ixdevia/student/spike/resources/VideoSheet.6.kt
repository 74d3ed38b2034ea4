package com.ixdevia.student.spike.resources

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.theme.Bl

// The seek row composable: the playback slider, the part tick marks and the
// elapsed time label.
@Composable
internal fun SeekRow(
  ui: VideoUi,
  total: Int,
  parts: List<VideoPart>,
  ready: Boolean,
  onSeekSec: (Int) -> Unit,
) {
  val C = Bl.colors
  val seeking = remember { mutableStateOf(false) }
  val seekPos = remember { mutableFloatStateOf(0f) }
  // Position in seconds, clamped to [0, total]: posMs 65400 with total 60 gives 60f.
  val nowSec = (ui.posMs / 1000f).coerceIn(0f, total.toFloat())
  // While dragging, the slider shows the drag position so playback updates don't pull the thumb
  // back.
  val shown = if (seeking.value) seekPos.floatValue else nowSec
  Row(verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    Box(modifier = Modifier.weight(1f).height(44.dp),
        contentAlignment = Alignment.Center) {
    Slider(
      value = shown,
      onValueChange = { seeking.value = true; seekPos.floatValue = it },
      onValueChangeFinished = { seeking.value = false; onSeekSec(seekPos.floatValue.toInt()) },
      enabled = ready,
      valueRange = 0f..total.toFloat().coerceAtLeast(1f),
      modifier = Modifier.fillMaxWidth().semantics {
        contentDescription = "\u09ad\u09bf\u09a1\u09bf\u0993\u09b0 \u09b8\u09ae\u09df"
        // Follows shown, so during a drag it reports the drag position.
        stateDescription = ResourceText.time(shown.toInt())
      }.testTag("res-video-seek"),
      colors = SliderDefaults.colors(
        thumbColor = C.emerald,
        activeTrackColor = C.emerald,
        inactiveTrackColor = C.cardBorder,
      ),
    )
    // Part boundaries drawn over the slider track
    if (total > 0 && parts.size > 1) {
      Canvas(modifier = Modifier.fillMaxWidth().height(12.dp).padding(horizontal = 10.dp)) {
        // The first part gets no mark, so marks appear only at later part starts.
        for (p in parts.drop(1)) {
          // size.width excludes the 10dp padding: width 300, atSec 90, total 360 gives x = 75.
          val x = size.width * p.atSec / total
          drawLine(C.textSub.copy(alpha = 0.7f), Offset(x, 0f),
            Offset(x, size.height), strokeWidth = 2f)
        }
      }
    }
    }
    Text(ResourceCopy.videoTime(ResourceText.time(shown.toInt()), ResourceText.time(total)),
      color = C.textSub,
      style = Bl.type.small.copy(fontSize = 13.5.sp, lineHeight = 22.sp), fontWeight = FontWeight.Bold,
      modifier = Modifier.testTag("res-video-time"))
  }
}
