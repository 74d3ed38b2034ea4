/*
 * Two composables connect the UI to PilotAnalytics. PilotOverlay reports an overlay as open while
 * it stays in the composition, and PilotPrivacyGroup shows a settings toggle that reads and writes
 * the analytics setting through the current context.
 */
package com.ixdevia.student.spike.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.book.CleanToggle
import com.ixdevia.student.spike.ui.theme.Bl

@Composable
fun PilotOverlay(key: String, screen: String, bookId: String? = null) {
    // Because the effect is keyed on all three arguments, changing any of them closes the overlay
    // under its previous key and then reports the new one.
    DisposableEffect(key, screen, bookId) {
        PilotAnalytics.overlay(key, screen, bookId)
        onDispose { PilotAnalytics.closeOverlay(key) }
    }
}

@Composable
fun PilotPrivacyGroup() {
    val context = LocalContext.current
    // The value is read from PilotAnalytics only on first composition. After that, the switch
    // changes only through the toggle callback below.
    var on by remember { mutableStateOf(PilotAnalytics.enabled(context)) }
    CleanLabel("গোপনীয়তা")
    // The toggle callback updates both the local state and the stored setting, which keeps the
    // switch and PilotAnalytics in step.
    CleanRow(
        title = "ব্যবহার ও সমস্যা বিশ্লেষণ",
        trailing = { CleanToggle(on, { on = it; PilotAnalytics.setEnabled(context, it) }, "ব্যবহার ও সমস্যা বিশ্লেষণ") },
        testTag = "settings-pilot-analytics",
    )
    // The note tells users that the data is anonymous and that offline data is sent later. It also
    // says question and chat text are excluded and that turning the option off deletes stored
    // data.
    Text(
        "কোন অংশ কতক্ষণ ব্যবহার হচ্ছে ও অ্যাপের ত্রুটি বোঝার জন্য নামবিহীন তথ্য যায়। অফলাইনের তথ্য পরে পাঠানো হয়। প্রশ্ন বা আলাপের লেখা এতে যায় না। বন্ধ করলে জমে থাকা তথ্য মুছে যাবে।",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = Bl.colors.textMain,
        fontSize = 13.sp,
        lineHeight = 22.sp,
    )
}
