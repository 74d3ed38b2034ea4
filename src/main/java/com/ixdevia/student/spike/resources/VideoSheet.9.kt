package com.ixdevia.student.spike.resources

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.theme.Bl

// Picks the row to show for a video's offline, queued, running or stream-only state.
@Composable
private fun DownloadStatus(context: Context, scope: ResScope, r: Res, pl: ResPayload.Video, settings: ResSettings, beforeDelete: () -> Unit) {
    // First known download state among the resource's file hashes.
    val local = scope.localVideo(r)
    // Collected as Compose state, so this row recomposes as each download's progress or state
    // changes.
    val dl by ResourceDownloads.states.collectAsState()
    val activeDlId = ResourceGraph.shas(r).firstNotNullOfOrNull { dl[it] }
    val c = Bl.colors
    // Branch order matters: a copy on the phone wins over any download state, and Running is
    // checked before Queued. A Failed state falls through to the offer branch, where it only adds
    // a retry note and a clear before the next attempt.
    when {
        local != null -> CleanRow(
            ResourceCopy.videoStatusOnPhone(ResourceText.mb(local.bytes)),
            statusText = null,
            leading = { Icon(ResourceIcons.check, null, Modifier.size(20.dp)) },
            statusTestTag = "res-dl-on-phone",
            cta = {
                val deleteDownload = remember(beforeDelete, context, local, r) { {
                    // The caller's hook runs before the file is removed and the delete event is
                    // logged.
                    beforeDelete()
                    val freed = Media.attach(context).remove(local.sha256)
                    ResourceEvents.delete(r, local.q, local.bytes)
                    // The toast never reports less than the recorded size. For example, if remove
                    // returns 0 but local.bytes is 50 MB, the toast shows 50 MB.
                    ResourceUi.say(ResourceCopy.toastsDeleted(ResourceText.mb(freed.coerceAtLeast(local.bytes))))
                } }
                CleanCta("\u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09cb", deleteDownload, Modifier.width(IntrinsicSize.Max), white = true, circle = true, icon = ResourceIcons.trash, testTag = "res-dl-delete")
            },
        )
        // Stop cancels every file of the payload, not only the hash whose state matched.
        activeDlId is DlState.Running -> CleanRow(
            ResourceCopy.videoDownloading(ResourceText.n((activeDlId as DlState.Running).pct)),
            statusText = null,
            leading = { Icon(ResourceIcons.download, null, Modifier.size(20.dp)) },
            statusTestTag = "res-dl-running",
            cta = { CleanCta("\u09a5\u09be\u09ae\u09be\u0993", remember(pl) { { pl.files.forEach { f -> ResourceDownloads.cancel(f.sha256) } } }, Modifier.width(IntrinsicSize.Max), white = true, circle = true, testTag = "res-dl-stop") },
        )
        // A queued download shows 0% progress unless it is waiting for Wi-Fi, which has its own
        // line.
        activeDlId is DlState.Queued -> {
            CleanRow(
                if ((activeDlId as DlState.Queued).waitingWifi) "\u09a8\u09c7\u099f \u098f\u09b2\u09c7 \u09a8\u09be\u09ae\u09ac\u09c7"
                else ResourceCopy.videoDownloading(ResourceText.n(0)),
                statusText = null,
                leading = { Icon(ResourceIcons.download, null, Modifier.size(20.dp)) },
                statusTestTag = "res-dl-queued",
                cta = { CleanCta("\u09a5\u09be\u09ae\u09be\u0993", remember(pl) { { pl.files.forEach { f -> ResourceDownloads.cancel(f.sha256) } } }, Modifier.width(IntrinsicSize.Max), white = true, circle = true, testTag = "res-dl-stop") },
            )
        }
        // Offer copy names the renditions held: both sizes when hi and lo are
        // both offline, else the single tier with its size. A failed download
        // adds a retry note.
        pl.offline -> {
            val hiF = pl.file("hi")?.takeIf { it.offline }
            val loF = pl.file("lo")?.takeIf { it.offline }
            val baseCopy = when {
                hiF != null && loF != null ->
                    ResourceCopy.videoDlSizes(ResourceText.mb(hiF.bytes), ResourceText.mb(loF.bytes))
                else -> {
                    // When only one tier is offline, its quality label goes before its size.
                    val present = hiF ?: loF
                    val prefix = if (present != null) (if (present.q == "hi") "\u09ad\u09be\u09b2\u09cb \u09ae\u09be\u09a8" else "\u0995\u09ae \u09ae\u09be\u09a8") + " " else ""
                    prefix + ResourceText.mb((hiF ?: loF)!!.bytes)
                }
            }
            // The retry note is appended only when the matched state is Failed.
            val msg = baseCopy + (if (activeDlId is DlState.Failed) " \u00b7 \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u0997\u09c7\u09b2 \u09a8\u09be \u00b7 \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb" else "")
            CleanRow(
                "\u09ab\u09cb\u09a8\u09c7 \u09a8\u09be\u09ae\u09be\u0993",
                statusText = msg,
                leading = { Icon(ResourceIcons.download, null, Modifier.size(20.dp)) },
                onClick = remember(activeDlId, pl, context, scope, r, settings) { {
                    // A failed download is cleared before it is queued again.
                    if (activeDlId is DlState.Failed) pl.files.forEach { f -> ResourceDownloads.clear(f.sha256) }
                    // Queued only after any failed state has been cleared, so the new attempt does
                    // not start from the old Failed entry.
                    queueDownload(context, scope, r, pl, settings)
                } },
                statusTestTag = "res-dl-offer",
            )
        }
        else -> Row(Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("res-dl-stream-only"), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no phone copy, no download state and no offline file, the row offers no action.
            Icon(ResourceIcons.wifi, null, Modifier.size(20.dp), tint = c.textSub)
            Text("\u09b6\u09c1\u09a7\u09c1 \u0985\u09a8\u09b2\u09be\u0987\u09a8\u09c7 \u09a6\u09c7\u0996\u09be \u09af\u09be\u09ac\u09c7 \u00b7 \u09a8\u09be\u09ae\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a8\u09c7\u0987", color = c.textSub, style = Bl.type.small)
        }
    }
}
