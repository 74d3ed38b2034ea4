/*
 * Shows how progress is calculated: an intro line, the numbered steps from
 * BookBoardCopy.HELP_STEPS, then a tappable row that expands further rule notes. MapHelpSheet
 * wraps the same content in a MapSheet, and MapHelpContent extends ColumnScope so that any column
 * can host it.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ixdevia.student.spike.ui.clean.MapDot
import com.ixdevia.student.spike.ui.clean.MapMeta
import com.ixdevia.student.spike.ui.clean.MapRow
import com.ixdevia.student.spike.ui.clean.MapSheet

@Composable
fun ColumnScope.MapHelpContent() {
    MapMeta("বই কতটা পড়েছ, সেটা পড়ার অগ্রগতি। কোন ধরনের প্রশ্ন সাহায্য ছাড়া ঠিক করতে পারছ, সেটা অনুশীলনের অগ্রগতি।")
    Column(modifier = Modifier.testTag("board-help-steps")) {
        // Each step pair is split into title and message. Dots are numbered from one through
        // MissionCopy.n, so index 0 shows n(1).
        BookBoardCopy.HELP_STEPS.forEachIndexed { index, (title, message) ->
            MapRow(
                title = title,
                meta = message,
                leading = { MapDot(number = MissionCopy.n(index + 1)) },
                last = index != 3,
            )
        }
    }
    // rememberSaveable keeps the toggle through recomposition and saved-state restore. It starts
    // collapsed.
    var advancedOpen by rememberSaveable { mutableStateOf(false) }
    MapRow(
        title = "আয়ত্তের বিস্তারিত নিয়ম",
        leading = { MapDot(number = "i") },
        onClick = { advancedOpen = !advancedOpen },
    )
    // Rule notes appear only while expanded. The last one carries a test tag for UI tests.
    if (advancedOpen) {
        MapMeta("অন্তত দুই আলাদা ছাপা প্রশ্নে, দুই আলাদা দিনে (অন্তত ১২ ঘণ্টা ব্যবধানে), নিশ্চিত হয়ে হিন্ট ছাড়া ঠিক উত্তর দিতে হবে। অন্তত একটি প্রশ্ন গত ১৪ পড়ার দিনে দেখা হয়নি—এমন হতে হবে।")
        MapMeta("প্রশ্নের ধরন বলতে একটি উপটপিকের MCQ, ক–খ, গ বা ঘ বোঝায়। প্রশ্নগুলো বইয়ের ছাপা প্রশ্ন থেকে আসে।")
        MapMeta("‘শুধু অনুশীলন’ লেখা ধরনে ছাপা প্রশ্ন কম: সেখানে ধরন চেনা হয়, পারি হয় না।")
        MapMeta(
            "যথেষ্ট প্রশ্নের সব ধরন আয়ত্ত করে পূর্ণ সৃজনশীল প্রশ্নের যাচাইয়ে সফল হলে টপিক আয়ত্ত হয়।",
            modifier = Modifier.testTag("board-help-seal"),
        )
    }
}

@Composable
fun MapHelpSheet(onDismiss: () -> Unit) = MapSheet(
    title = "অগ্রগতি কীভাবে হিসাব হয়",
    onDismiss = onDismiss,
    kind = "board-help-sheet",
    content = { MapHelpContent() },
)
