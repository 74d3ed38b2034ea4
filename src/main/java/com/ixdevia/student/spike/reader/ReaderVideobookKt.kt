/*
 * Builds the reader's videobook slot. It looks up the topic's videobook view from the scope and
 * derives a status label from the shared download-state map. It also builds an open action that
 * always opens the view through ResourceUi. When the item is unsaved, unlocked, and not already
 * running or queued, that action also attaches the downloader, clears this hash, enqueues a
 * download and logs the event.
 */
@file:JvmName("ReaderVideobookKt")

package com.ixdevia.student.spike.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.resources.DlRequest
import com.ixdevia.student.spike.resources.DlState
import com.ixdevia.student.spike.resources.MediaPurpose
import com.ixdevia.student.spike.resources.ResPayload
import com.ixdevia.student.spike.resources.ResScope
import com.ixdevia.student.spike.resources.ResourceCopy
import com.ixdevia.student.spike.resources.ResourceDownloads
import com.ixdevia.student.spike.resources.ResourceEvents
import com.ixdevia.student.spike.resources.ResourceText
import com.ixdevia.student.spike.resources.ResourceUi
import com.ixdevia.student.spike.resources.videobookForTopic

/** Resolves the videobook slot for the current topic, or null when there is none. */
@Composable
internal fun rememberReaderVideobook(
    scope: ResScope?,
    currentItemId: String?,
    focusChapterKey: ChapterKey?,
): ReaderVideobook? {
    val context = LocalContext.current
    // The lookup is remembered on the scope's views and papers plus the item and chapter keys, so
    // it reruns only when one changes. A null scope or no match returns null.
    val view = remember(scope?.views, scope?.papers, currentItemId, focusChapterKey) {
        scope?.let {
            videobookForTopic(
                it.views, currentItemId, focusChapterKey, it.papers,
            )
        }
    } ?: return null
    scope ?: return null
    val sim = view.res.payload as ResPayload.HtmlSim
    val downloads = ResourceDownloads.states.collectAsState().value
    // The sim's sha256 is the single key, both for the download-state map and for the saved check.
    val dl = downloads[sim.sha256]
    val saved = scope.has(sim.sha256)
    // A queued download shows 0 percent unless it is waiting for Wi-Fi, which gets its own fixed
    // text.
    val label = when (dl) {
        is DlState.Running -> ResourceCopy.videobookDownloading(ResourceText.n(dl.pct))
        is DlState.Queued ->
            if (dl.waitingWifi) "\u09a8\u09c7\u099f \u098f\u09b2\u09c7 \u09a8\u09be\u09ae\u09ac\u09c7"
            else ResourceCopy.videobookDownloading(ResourceText.n(0))
        else -> "\u09b6\u09c1\u09a8\u09c7 \u09b6\u09bf\u0996\u09bf"
    }
    val desc = ResourceCopy.videobookAria(view.res.title, label)
    val open = remember(scope, view, saved, dl, context, sim) {
        { from: String ->
            ResourceUi.open(scope.paperId, view, from, scope.locked(view))
            // Opening an unsaved, unlocked videobook also starts its download.
            if (!saved && !scope.locked(view) && dl !is DlState.Running && dl !is DlState.Queued) {
                ResourceDownloads.attach(context)
                // Any earlier state kept for this hash is cleared before the new request is
                // queued.
                ResourceDownloads.clear(sim.sha256)
                ResourceDownloads.enqueue(
                    DlRequest(sim.sha256, sim.bytes, MediaPurpose.SIM, scope.paperId, view.id, null),
                )
                ResourceEvents.download(view.res, null, sim.bytes, scope.net)
            }
        }
    }
    return ReaderVideobook(label, desc, open)
}
