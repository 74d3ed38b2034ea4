package com.ixdevia.student.spike.settings

import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.ui.clean.book.CleanToasts

/** Resets the learning records, then confirms with a toast. */
internal class ResetLearningAction(
    private val repository: LearningRepository,
) {
    suspend operator fun invoke() {
        repository.resetLearning()
        // The toast only shows after resetLearning returns; if that throws, no toast appears.
        CleanToasts.show("শেখার রেকর্ড মুছে ফেলা হয়েছে · বই আর বুকমার্ক আগের মতোই আছে")
    }
}
