/*
 * Renders the confirm step for downloading every resource in a list at once: a count and two
 * sizes, a Wi-Fi-only switch, and cancel and confirm buttons. Confirming attaches downloads to the
 * context, queues one request per resource with a pickable file, logs each one, then closes
 * through onClose.
 */
package com.ixdevia.student.spike.resources

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.book.CleanToggle
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/** The body of the download-all sheet. */
internal class DownloadAllSheetBody(
    private val list: List<ResView>,
    private val hi: Long,
    private val lo: Long,
    private val scope: ResScope,
    private val context: Context,
    private val onClose: () -> Unit,
) {
    /**
     * Declared on ColumnScope so its children go straight into the host sheet's column.
     */
    @Composable
    fun ColumnScope.Content() {
        // The hi and lo sizes are both formatted by ResourceText.mb and shown next to the item
        // count.
        Text(ResourceCopy.dlAllBody(ResourceText.n(list.size),
            ResourceText.mb(hi), ResourceText.mb(lo)),
            color = Bl.colors.textMain, style = Bl.type.body)
        Text("অ্যানিমেশন আর নোট আগেই বইয়ের সাথে ফোনে আছে।",
            color = Bl.colors.textSub, style = Bl.type.small)
        // The switch shows scope.settings.wifiOnly and only writes the new value through
        // ResourcePrefs.
        CleanRow("শুধু Wi-Fi-তে নামাও", trailing = {
            CleanToggle(scope.settings.wifiOnly,
                { v -> ResourcePrefs.setWifiOnly(context, v) },
                label = "শুধু Wi-Fi-তে নামাও",
                testTag = "res-dl-all-wifi-switch")
        }, onClick = null, leading = { Icon(BlIcons.wifi, contentDescription = null) },
            testTag = "res-dl-all-wifi")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight 1f, so they split the row width evenly.
            CleanCta("থাক", onClose, modifier = Modifier.weight(1f), quiet = true,
                testTag = "res-dl-all-cancel")
            // Resources for which pickFile returns null are skipped, so fewer than list.size
            // requests may be queued. With wifiOnly set and no Wi-Fi, requests are still queued
            // and only a notice is shown.
            CleanCta("নামাও", icon = BlIcons.download, modifier = Modifier.weight(1f),
                testTag = "res-dl-all-ok", onClick = {
                    ResourceDownloads.attach(context)
                    list.forEach { r ->
                        val f = pickFile(scope, r) ?: return@forEach
                        // Every request is tagged VIDEO and carries the file hash and size, the
                        // paper id and the resource id.
                        ResourceDownloads.enqueue(
                            DlRequest(f.sha256, f.bytes, MediaPurpose.VIDEO,
                                scope.paperId, r.id, f.q))
                        // Logged with the network type in use when the button is pressed.
                        ResourceEvents.download(r.res, f.q, f.bytes, scope.net)
                    }
                    if (scope.settings.wifiOnly && scope.net != Net.WIFI)
                        ResourceUi.say("Wi-Fi পেলে নামবে")
                    onClose()
                })
        }
    }
}
