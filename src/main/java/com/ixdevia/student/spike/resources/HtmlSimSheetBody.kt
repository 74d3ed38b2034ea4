/*
 * Builds the HTML simulation sheet body from three inputs: whether the payload is local, the
 * current download state, and the resource's credit fields. A local payload gets an open button
 * that sets the shared fullscreen flag. Otherwise the download state picks either a progress line
 * or a download button that enqueues the payload. A failure line appears when the state is Failed,
 * and the credit box always follows.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.ui.icons.ResourceIcons
import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/** Body of the HTML simulation sheet: an open or download action depending on the
 *  download state, a failure line, and the credit block. */
@Composable
internal fun ColumnScope.HtmlSimSheetBody(
    local: Boolean,
    dl: DlState?,
    p: ResPayload.HtmlSim,
    context: Context,
    scope: ResScope,
    res: Res,
    colors: BlColors,
    fullscreen: MutableState<Boolean>,
) {
    if (local) {
        // Local payloads open directly, without any download state.
        CleanCta("সিমুলেশন খোলো", onClick = { fullscreen.value = true }, modifier = Modifier.fillMaxWidth(),
            icon = ResourceIcons.play, testTag = "res-html-open")
    } else {
        // Running shows its percentage, and Queued shows a waiting-for-network line or zero
        // percent. Any other state, including null and Failed, shows the download button, so a
        // failed download can be started again.
        when (dl) {
            is DlState.Running -> GreyLine(
                ResourceCopy.simHtmlDownloading(ResourceText.n(dl.pct)),
                testTag = "res-html-downloading")
            is DlState.Queued -> GreyLine(
                if (dl.waitingWifi) "নেট এলে নামবে"
                else ResourceCopy.simHtmlDownloading(ResourceText.n(0)),
                testTag = "res-html-downloading")
            else -> CleanCta(ResourceCopy.simHtmlDl(ResourceText.mb(p.bytes)),
                onClick = remember(context, p, scope, res) {
                    {
                        // On click, this attaches downloads to the context and clears state for
                        // this hash. It then enqueues a request keyed by sha256 with the paper and
                        // resource ids. The button is disabled while the network is OFF.
                        ResourceDownloads.attach(context)
                        ResourceDownloads.clear(p.sha256)
                        ResourceDownloads.enqueue(DlRequest(p.sha256, p.bytes,
                            MediaPurpose.SIM, scope.paperId, res.id, null))
                        // The event records the payload size and network at click time, not at
                        // completion.
                        ResourceEvents.download(res, null, p.bytes, scope.net)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = scope.net != Net.OFF, icon = BlIcons.download, testTag = "res-html-dl")
        }
    }
    // This sits outside the local/remote branch, so in the remote case it shows beneath the
    // download button.
    if (dl is DlState.Failed) GreyLine("নামানো গেল না · পরে আবার চেষ্টা করো", testTag = "res-html-failed")

    // Credit lines, then a note that the simulation is not part of the printed book.
    Column(
        Modifier.fillMaxWidth().background(colors.innerBox, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp).testTag("res-html-credit"),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each credit line shows only when its field is non-null, and the closing note always
        // shows, so the box is never empty.
        res.creditEn?.let {
            Text(it, color = colors.textSub, style = Bl.type.small)
        }
        res.creditBn?.let {
            Text(it, color = colors.textSub, style = Bl.type.small)
        }
        Text("ছাপা বইয়ের অংশ নয়; বইয়ের এই লাইন বোঝাতে যোগ করা হয়েছে।",
            color = colors.textSub, style = Bl.type.small)
    }
}
