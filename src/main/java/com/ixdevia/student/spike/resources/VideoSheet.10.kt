/*
 * Private composable wrappers, each calling one composable of the video sheet with its own
 * parameters passed through unchanged and in the same order. None of them holds state or adds
 * modifiers, so each draws exactly what its target draws. The two VideoSheet wrappers have
 * identical bodies.
 */
package com.ixdevia.student.spike.resources

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/*
 * Restart helpers that re-invoke the sheet's composables with their arguments.
 */
@Composable
private fun videoSheetRestart(
    scope: ResScope,
    view: ResView,
    title: String,
    index: Int?,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
    onChange: (Int) -> Unit,
    onRetry: () -> Unit,
) {
    // Arguments go by position, so onSelect and onChange, both (Int) -> Unit, and onClose and
    // onRetry, both () -> Unit, would still compile if swapped but route events to the wrong
    // handler.
    VideoSheet(scope, view, title, index, onSelect, onClose, onChange, onRetry)
}

@Composable
private fun videoSheetRestartCopy(
    scope: ResScope,
    view: ResView,
    title: String,
    index: Int?,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
    onChange: (Int) -> Unit,
    onRetry: () -> Unit,
) {
    // Same positional forwarding as the wrapper above, so any parameter reorder in VideoSheet must
    // be copied into both.
    VideoSheet(scope, view, title, index, onSelect, onClose, onChange, onRetry)
}

@Composable
private fun videoStageRestart(
    modifier: Modifier,
    scope: ResScope,
    view: ResView,
    ui: VideoUi,
    controller: VideoController,
    parts: List<VideoPart>,
    playing: Boolean,
    muted: Boolean,
    fullscreen: Boolean,
    locked: Boolean,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Int) -> Unit,
    index: Int?,
    expanded: Boolean,
) {
    // Five Boolean flags and four () -> Unit callbacks sit side by side here, so a reordering in
    // VideoStage must be mirrored exactly.
    VideoStage(modifier, scope, view, ui, controller, parts, playing, muted, fullscreen, locked, onPlay, onPause, onPrevious, onNext, onSeek, index, expanded)
}

@Composable
private fun posterRestart(scope: BoxScope) {
    // Poster takes a BoxScope, so this can only be called from inside a Box content lambda that
    // supplies one.
    Poster(scope)
}

@Composable
private fun playButtonRestart(onClick: () -> Unit) {
    PlayButton(onClick)
}

@Composable
private fun stageStateRestart(icon: ImageVector, title: String, text: String, hint: String, buttons: @Composable () -> Unit) {
    // Title, text and hint are all Strings, so only their order keeps them apart.
    StageState(icon, title, text, hint, buttons)
}

@Composable
private fun stageMessageRestart(title: String, text: String, hint: String) {
    StageMessage(title, text, hint)
}

@Composable
private fun stageButtonRestart(text: String, icon: ImageVector, primary: Boolean, onClick: () -> Unit, description: String) {
    StageButton(text, icon, primary, onClick, description)
}

@Composable
private fun controlsRestart(ui: VideoUi, playing: Boolean, muted: Boolean, expanded: Boolean, onPlay: () -> Unit, onSeek: (Int) -> Unit, onRate: (Int) -> Unit, onPrevious: () -> Unit, onNext: () -> Unit) {
    // onPlay, onPrevious and onNext share a type, so only their order keeps them apart.
    Controls(ui, playing, muted, expanded, onPlay, onSeek, onRate, onPrevious, onNext)
}

@Composable
private fun seekRowRestart(ui: VideoUi, currentIndex: Int, parts: List<VideoPart>, muted: Boolean, onSeek: (Int) -> Unit) {
    SeekRow(ui, currentIndex, parts, muted, onSeek)
}

@Composable
private fun partRowRestart(part: VideoPart, selected: Boolean, muted: Boolean, onSeek: () -> Unit) {
    PartRow(part, selected, muted, onSeek)
}

@Composable
private fun downloadStatusRestart(context: Context, scope: ResScope, res: Res, payload: ResPayload.Video, settings: ResSettings, onBeforeDelete: () -> Unit) {
    // The context, scope and settings pass through as given.
    DownloadStatus(context, scope, res, payload, settings, onBeforeDelete)
}
