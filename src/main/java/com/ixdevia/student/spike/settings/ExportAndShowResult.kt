package com.ixdevia.student.spike.settings

import android.content.Context
import android.net.Uri
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.ui.clean.book.CleanToasts

/** Runs [DataExport.export] into [uri] and tells the reader how it went:
 * a failed write says so.
 */
internal suspend fun exportAndShowResult(
    context: Context,
    uri: Uri,
    profile: Profile,
    snapshot: LearningSnapshot,
) {
    // Only the snapshot's clock reaches the export; no other part of the snapshot is passed.
    val ok = DataExport.export(context, uri, profile, snapshot.now)
    CleanToasts.show(
        if (ok) "ফাইলে রাখা হয়েছে · ফাইলটা যত্ন করে রেখো"
        else "ফাইলে রাখা গেল না · আবার চেষ্টা করো",
    )
}
