/*
 * Builds the settings section for video and animation resources, with each control writing its new
 * value through a ResourcePrefs setter and reading its shown value from the settings object that
 * rememberResSettings returns. A Media store is attached once per context, and its entries
 * StateFlow is collected so that the downloads summary row is recomputed whenever the stored
 * entries change. The controls are stacked in one Column in a fixed order. The final row only
 * reports the count and total size of the stored entries, and it hands navigation off to the
 * caller through onDownloads.
 */
package com.ixdevia.student.spike.resources

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.DataSaverOn
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.book.CleanSegmented
import com.ixdevia.student.spike.ui.clean.book.CleanToggle
import com.ixdevia.student.spike.ui.clean.book.CleanToasts

/**
 * Settings group for video and animation resources: book marks, subtitles, data saver,
 * video quality and Wi-Fi-only downloads, plus a summary row of the saved videos that
 * opens the downloads list through [onDownloads].
 *
 * Every control writes straight to [ResourcePrefs]; the shown values come from
 * [rememberResSettings]. Hiding or limiting the marks shows a short toast.
 */
@Composable
fun ResourceSettingsGroup(
    onDownloads: () -> Unit,
) {
    // The same context is passed to every ResourcePrefs setter and to Media.attach.
    val ctx = LocalContext.current
    // Controls display what this object holds, not the value just tapped, so a change appears on
    // screen only once this object reflects the preference write.
    val settings = rememberResSettings()

    // Keying remember on ctx means attach runs once per context, not on every recomposition.
    val store = remember(ctx) { Media.attach(ctx) }
    // collectAsState subscribes to the StateFlow, so each new entries list recomposes this group
    // and refreshes the summary below.
    val entries by store.entries.collectAsState()

    Column(Modifier.testTag("settings-group-res")) {

        CleanLabel("\u09ad\u09bf\u09a1\u09bf\u0993 \u0993 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8")

        CleanLabel("\u09ac\u0987\u09df\u09c7 \u099a\u09bf\u09b9\u09cd\u09a8", modifier = Modifier.padding(top = 2.dp))
        // Each option pairs a ResMarks value with its label, and the highlighted segment is the
        // one whose value equals settings.marks.
        CleanSegmented(
            options = listOf(
                ResMarks.ALL to "\u09b8\u09ac \u099c\u09be\u09df\u0997\u09be\u09df",
                ResMarks.START to "\u09b6\u09c1\u09a7\u09c1 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u09b6\u09c1\u09b0\u09c1\u09a4\u09c7",
                ResMarks.OFF to "\u09b2\u09c1\u0995\u09be\u09a8\u09cb",
            ),
            selected = settings.marks,
            onSelect = { v ->
                ResourcePrefs.setMarks(ctx, v)
                when (v) {
                    // The preference is written before any toast is shown, so a toast never
                    // precedes the change. Only OFF and START show a toast, while ALL maps to Unit
                    // and is silent.
                    ResMarks.OFF -> CleanToasts.show("\u099a\u09bf\u09b9\u09cd\u09a8 \u09b2\u09c1\u0995\u09be\u09a8\u09cb \u09b9\u09b2\u09cb \u00b7 \u0986\u09b0\u09cb \u203a \u09ad\u09bf\u09a1\u09bf\u0993 \u0993 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8 \u09a5\u09c7\u0995\u09c7 \u0996\u09cb\u09b2\u09be \u09af\u09be\u09ac\u09c7")
                    ResMarks.START -> CleanToasts.show("\u09b6\u09c1\u09a7\u09c1 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u09b6\u09c1\u09b0\u09c1\u09a4\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7")
                    ResMarks.ALL -> Unit
                }
            },
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            testTagPrefix = "settings-res-marks",
        )

        // The row and its toggle carry separate test tags, with the row's tag ending in -row. The
        // toggle passes its new checked value straight to setCc.
        CleanRow(
            title = "\u09b8\u09be\u09ac\u099f\u09be\u0987\u099f\u09c7\u09b2",
            subtitle = "\u09b8\u09ac\u09b8\u09ae\u09df \u099a\u09be\u09b2\u09c1",
            leading = { Icon(Icons.Outlined.ClosedCaption, contentDescription = null) },
            trailing = {
                CleanToggle(
                    checked = settings.cc,
                    onCheckedChange = { v -> ResourcePrefs.setCc(ctx, v) },
                    label = "\u09b8\u09be\u09ac\u099f\u09be\u0987\u099f\u09c7\u09b2",
                    testTag = "settings-res-cc",
                )
            },
            testTag = "settings-res-cc-row",
        )

        // This row follows the same pattern as the subtitle row, but writes through setSaver and
        // reads settings.saver.
        CleanRow(
            title = "\u09a1\u09c7\u099f\u09be \u09b8\u09be\u09b6\u09cd\u09b0\u09df",
            subtitle = "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09a1\u09c7\u099f\u09be\u09df \u09ad\u09bf\u09a1\u09bf\u0993 \u099a\u09be\u09b2\u09be\u09a8\u09cb\u09b0 \u0986\u0997\u09c7 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09ac\u09c7",
            leading = { Icon(Icons.Outlined.DataSaverOn, contentDescription = null) },
            trailing = {
                CleanToggle(
                    checked = settings.saver,
                    onCheckedChange = { v -> ResourcePrefs.setSaver(ctx, v) },
                    label = "\u09a1\u09c7\u099f\u09be \u09b8\u09be\u09b6\u09cd\u09b0\u09df",
                    testTag = "settings-res-saver",
                )
            },
            testTag = "settings-res-saver-row",
        )

        CleanLabel("\u09ad\u09bf\u09a1\u09bf\u0993\u09b0 \u09ae\u09be\u09a8", modifier = Modifier.padding(top = 6.dp))
        // The quality values are the plain strings "lo" and "hi", so settings.quality must equal
        // one of these exact strings for a segment to match.
        CleanSegmented(
            options = listOf(
                "lo" to "\u0995\u09ae (360p) \u00b7 \u0995\u09ae \u09a1\u09c7\u099f\u09be",
                "hi" to "\u09ad\u09be\u09b2\u09cb (720p)",
            ),
            selected = settings.quality,
            onSelect = { q -> ResourcePrefs.setQuality(ctx, q) },
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            testTagPrefix = "settings-res-quality",
        )

        // Unlike the two toggle rows above, this row passes no subtitle. Its toggle writes through
        // setWifiOnly.
        CleanRow(
            title = "\u09b6\u09c1\u09a7\u09c1 Wi-Fi-\u09a4\u09c7 \u09a8\u09be\u09ae\u09be\u0993",
            leading = { Icon(Icons.Outlined.Wifi, contentDescription = null) },
            trailing = {
                CleanToggle(
                    checked = settings.wifiOnly,
                    onCheckedChange = { v -> ResourcePrefs.setWifiOnly(ctx, v) },
                    label = "\u09b6\u09c1\u09a7\u09c1 Wi-Fi-\u09a4\u09c7 \u09a8\u09be\u09ae\u09be\u0993",
                    testTag = "settings-res-wifi",
                )
            },
            testTag = "settings-res-wifi-row",
        )

        // Summary of the saved videos and simulations (count and total size);
        // tapping the row opens the downloads list.
        val downloads = entries.filter {
            // Only VIDEO and SIM entries are counted. Entries with any other purpose are left out
            // of both the count and the size.
            it.purpose == MediaPurpose.VIDEO || it.purpose == MediaPurpose.SIM
        }
        // With no matching entries, fixed text is shown, and the count and size formatters are not
        // called at all.
        val summary = if (downloads.isEmpty()) {
            "\u0995\u09bf\u099b\u09c1 \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09a8\u09c7\u0987"
        } else {
            // For example, three matching entries of 10, 20 and 30 bytes pass a count of 3 to
            // ResourceText.n and a total of 60 to ResourceText.mb.
            ResourceCopy.settingsDownloadedM(
                ResourceText.n(downloads.size),
                ResourceText.mb(downloads.sumOf { it.bytes }),
            )
        }
        // This is the last row, so noDivider is set. A tap invokes onDownloads directly, with no
        // state change made here.
        CleanRow(
            title = "\u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09ad\u09bf\u09a1\u09bf\u0993",
            subtitle = summary,
            leading = { Icon(Icons.Outlined.Download, contentDescription = null) },
            onClick = onDownloads,
            noDivider = true,
            testTag = "settings-res-downloads",
        )
    }
}
