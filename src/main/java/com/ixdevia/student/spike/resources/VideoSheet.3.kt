package com.ixdevia.student.spike.resources

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BookTokens

// Draws the video area and picks the overlay that matches the current playback state.
@Composable
private fun VideoStage(
  modifier: Modifier, scope: ResScope,
  view: ResView, ui: VideoUi, ctl: VideoController, cues: List<Cue>,
  captions: Boolean, offline: Boolean, cellular: Boolean, withdrawn: Boolean,
  onPlay: () -> Unit, onCellOk: () -> Unit, onQueue: () -> Unit, onRead: () -> Unit,
  onOpen: (ResView) -> Unit, extra: Int?,
  rounded: Boolean = true,
) {
  val C = Bl.colors
  val res = view.res
  // Callers must pass a view whose payload is a Video, or this cast throws.
  val pl = res.payload as ResPayload.Video

  Box(
    modifier
      .clip(RoundedCornerShape(if (rounded) 14.dp else 0.dp))
      .background(BookTokens.mediaBg(C.dark))
      .testTag("res-video-stage"),
    contentAlignment = Alignment.Center,
  ) {
    // Branch order sets priority: withdrawn beats offline, offline beats cellular, and any of
    // these hides playback errors, the ended state and the player itself.
    when {
      withdrawn -> StageMessage(
        "\u098f\u0987 \u09ad\u09bf\u09a1\u09bf\u0993 \u0986\u09b0 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be",
        null, "res-video-withdrawn",
      )

      offline -> StageState(
        BlIcons.wifiOff,
        "\u09a8\u09c7\u099f \u09a8\u09c7\u0987, \u0986\u09b0 \u09ad\u09bf\u09a1\u09bf\u0993\u099f\u09be \u09ab\u09cb\u09a8\u09c7 \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09a8\u09c7\u0987",
        null,
        "res-video-offline",
      ) {
        if (pl.offline) StageButton(
          "\u09a8\u09c7\u099f \u098f\u09b2\u09c7 \u09a8\u09be\u09ae\u09bf\u09df\u09c7 \u09b0\u09be\u0996\u09cb",
          BlIcons.download, false, onQueue,
          "res-video-off-queue",
        )
        else Text(
          "\u09b6\u09c1\u09a7\u09c1 \u0985\u09a8\u09b2\u09be\u0987\u09a8\u09c7 \u09a6\u09c7\u0996\u09be \u09af\u09be\u09ac\u09c7 \u00b7 \u09a8\u09be\u09ae\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a8\u09c7\u0987",
          color = BookTokens.MEDIA_SUB,
          textAlign = TextAlign.Center, style = Bl.type.small,
        )

        // Suggests the first other Scene resource in scope that shares at least one topic with
        // this view; with no match, the button is left out.
        val alt = scope.views.firstOrNull { o ->
          o.id != res.id && o.res.payload is ResPayload.Scene &&
            o.topics.any { it in view.topics }
        }
        if (alt != null) StageButton(
          "\u098f\u09b0 \u09ac\u09a6\u09b2\u09c7 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8 \u09a6\u09c7\u0996\u09cb \u00b7 \u09a8\u09c7\u099f \u09b2\u09be\u0997\u09c7 \u09a8\u09be",
          ResourceIcons.film, false, { onOpen(alt) },
          "res-video-off-alt",
        )
        // Reading as text needs both declared captions and parsed cues; either being empty hides
        // the option.
        if (pl.captions.isNotEmpty() && cues.isNotEmpty()) {
          StageButton(
            "\u09b2\u09c7\u0996\u09be\u09df \u09aa\u09dc\u09cb",
            ResourceIcons.fileText, false, onRead, "res-video-off-read",
          )
        }
      }

      cellular -> StageState(
        ResourceIcons.wifi,
        "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09a1\u09c7\u099f\u09be\u09df \u099a\u09b2\u09ac\u09c7",
        ResourceCopy.videoCellM(
          ResourceText.mb(
            (pl.file("lo") ?: pl.files.minBy { it.height }).bytes),
        ),
        "res-video-cell",
      ) {
        // Playback on cellular starts only through this explicit confirmation.
        StageButton(
          "\u098f\u0996\u09a8\u0987 \u099a\u09be\u09b2\u09be\u0993", ResourceIcons.play, true,
          onCellOk, "res-video-cell-play",
        )
        if (pl.offline) StageButton(
          "Wi-Fi \u098f\u09b2\u09c7 \u09a8\u09be\u09ae\u09bf\u09df\u09c7 \u09b0\u09be\u0996\u09cb",
          BlIcons.download, false, onQueue,
          "res-video-cell-wait",
        )
      }

      ui.error != null -> StageState(
        BlIcons.wifiOff,
        "\u09ad\u09bf\u09a1\u09bf\u0993 \u099a\u09be\u09b2\u09be\u09a8\u09cb \u0997\u09c7\u09b2 \u09a8\u09be",
        null,
        "res-video-error",
      ) {
        StageButton(
          "\u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb", BlIcons.refreshCw, true,
          { ctl.retry() }, "res-video-retry",
        )
      }

      ui.ended -> StageState(
        BlIcons.check,
        "\u09b6\u09c7\u09b7 \u00b7 \u09a6\u09c7\u0996\u09be \u09b9\u09df\u09c7\u099b\u09c7",
        null,
        "res-video-ended",
      ) {
        StageButton(
          "\u0986\u09ac\u09be\u09b0 \u09a6\u09c7\u0996\u09cb", ResourceIcons.back10, true, onPlay,
          "res-video-replay",
        )

        // Walks topics in order and takes the first listed resource that is not this one, not done
        // and not locked; distinctBy keeps a resource filed under several topics from being
        // checked twice.
        val nxt = view.topics.flatMap { ResourcePlacement.listed(scope.views, it) }
          .distinctBy { it.id }
          .firstOrNull { it.id != res.id && !scope.done(it) && !scope.locked(it) }
        if (nxt != null) StageButton(
          ResourceCopy.videoNext(nxt.res.title, ResourceText.kind(nxt.res)),
          null, false, { onOpen(nxt) }, "res-video-next",
        )
      }

      else -> {
        // The surface is created only once the controller is loaded and playback has started;
        // before that the poster fills the stage.
        if (ctl.loaded && ui.started) AndroidView(
          { ctx ->
            SurfaceView(ctx).also {
              ctl.attach(it)
            }
          },
          Modifier.fillMaxSize(),
          onRelease = { ctl.attach(null) },
        ) else Poster(this)

        // The play button stays hidden while buffering, so the buffering text replaces it.
        if (!ui.playing && !ui.buffering) {
          PlayButton(onPlay)
        }
        if (ui.buffering) Text(
          "\u0996\u09c1\u09b2\u099b\u09c7\u2026", color = BookTokens.MEDIA_SUB,
          style = Bl.type.small,
        )

        Text(
          ResourceText.time(pl.durationSec),
          Modifier
            .align(Alignment.TopEnd)
            .padding(8.dp)
            .background(BookTokens.CAPTION_BOX, RoundedCornerShape(50))
            .padding(horizontal = 8.dp),
          color = BookTokens.MEDIA_INK, fontWeight = FontWeight.Bold,
          style = Bl.type.small.copy(fontSize = 12.5.sp, lineHeight = 20.sp),
        )

        // Captions appear only when switched on and playback has started; a null cue at the
        // current position shows nothing.
        val line = if (captions && ui.started) WebVtt.at(cues, ui.posMs) else null
        if (line != null) Text(
          line.text,
          Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(8.dp)
            .background(BookTokens.CAPTION_BOX, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .testTag("res-video-caption"),
          color = BookTokens.MEDIA_INK, textAlign = TextAlign.Center,
          style = Bl.type.body.copy(fontSize = 15.sp, lineHeight = 24.sp),
        )
      }
    }
  }
}
