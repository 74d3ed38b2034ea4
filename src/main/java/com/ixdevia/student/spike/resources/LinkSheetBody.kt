/*
 * Shows a confirmation step for a video link that opens outside the app, and hands the URL to
 * another app once the student confirms. LinkSheetBody lays out a notice, a Cancel/Open row and an
 * optional credit line. The Open button runs openLink, which starts an ACTION_VIEW intent. Only
 * after that start succeeds does it record progress, report the hand-off and call onClose. A
 * failed start leaves the sheet open.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.ui.icons.ResourceIcons
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The confirmation sheet before a video link leaves the app: where it goes, and
 * one Cancel / Open pair.
 */
@Composable
internal fun ColumnScope.LinkSheetBody(
    res: Res,
    link: ResPayload.Link,
    scope: ResScope,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    Text(
        text = "এই ভিডিওটা Boial-এর বাইরে, YouTube-এ আছে। নেট লাগবে, ফোনে নামানো যাবে না।",
        style = Bl.type.body,
        color = Bl.colors.textMain,
    )
    // Keying remember on all four inputs keeps one lambda across recompositions, and builds a new
    // one whenever any input changes, so the button never calls through an old context or
    // callback.
    val openAction = remember(context, link, res, onClose) {
        { openLink(context, link, res, onClose) }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        CleanCta(
            text = "থাক",
            onClick = onClose,
            modifier = Modifier.weight(1f),
            quiet = true,
            testTag = "res-link-cancel",
        )
        // Open is disabled only when scope.net is Net.OFF; every other Net value leaves it
        // enabled.
        CleanCta(
            text = "YouTube-এ খোলো",
            onClick = openAction,
            modifier = Modifier.weight(1f),
            icon = ResourceIcons.externalLink,
            enabled = scope.net != Net.OFF,
            testTag = "res-link-open",
        )
    }
    // The credit line appears only when ResourceText.credit returns non-null.
    ResourceText.credit(res)?.let {
        Text(
            text = it,
            style = Bl.type.small,
            color = Bl.colors.textSub,
            modifier = Modifier.testTag("res-link-credit"),
        )
    }
}

/**
 * Opens the link in an outside app. When no app can take it, tells the student
 * and stays on the sheet; otherwise marks the resource opened, reports the
 * hand-off and closes the sheet.
 */
private fun openLink(
    context: Context,
    link: ResPayload.Link,
    res: Res,
    onClose: () -> Unit,
) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the context is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(link.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
        // Both caught exceptions show the same message and return early, so progress, the hand-off
        // event and onClose are all skipped.
        ResourceUi.say("খোলার মতো কোনো অ্যাপ ফোনে নেই")
        return
    } catch (e: SecurityException) {
        ResourceUi.say("খোলার মতো কোনো অ্যাপ ফোনে নেই")
        return
    }
    // Progress changes only after a successful start, stamped with the wall-clock time of the
    // hand-off.
    ResourceProgress.update(res) { progress ->
        ResProgressRules.opened(res, progress, System.currentTimeMillis())
    }
    ResourceEvents.handoff(res, link.host)
    onClose()
}
