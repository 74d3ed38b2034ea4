package com.ixdevia.student.spike.onboarding

import android.content.Context
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.book.ShelfViewModel
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.reminder.BookChoices
import com.ixdevia.student.spike.reminder.LearningAccess
import com.ixdevia.student.spike.ui.clean.book.CleanToasts

/**
 * Completion side-effects for onboarding (no UI): save the goal, persist the
 * book picks, then start the chosen downloads and open the Book tab.
 */
class OnboardingFlow(private val context: Context, private val repo: LearningRepository, private val nav: Navigator) {

    private fun now() = System.currentTimeMillis()

    /** Saves the chosen goal to the profile via BookChoices. */
    suspend fun saveGoal(goalId: String, config: ProductConfig) {
        LearningAccess.updateProfile(context, repo) { p ->
            BookChoices.choose(p, goalId, config, now())
        }
    }

    /**
     * Final confirm. Replaces the MyBook for each picked paper, fills in goal
     * and onboardedAt if missing, and stamps myBooks in updatedAt when anything
     * was picked. Then queues the picked downloads and opens the Book tab.
     */
    suspend fun finish(plan: List<OnboardingRules.Pick>, shelf: ShelfViewModel?) {
        LearningAccess.updateProfile(context, repo) { p ->
            var books = p.myBooks
            // Each pick replaces any MyBook with the same paperId, so one entry per paper remains;
            // a later pick for the same paper wins.
            plan.forEach { pick ->
                books = books.filter { it.paperId != pick.paperId } +
                        MyBook(paperId = pick.paperId, bookId = pick.bookId, editionId = pick.editionId)
            }
            // An existing goal and onboardedAt are kept, so finishing again does not reset them.
            p.copy(
                goal = p.goal ?: "hsc",
                onboardedAt = p.onboardedAt ?: now(),
                myBooks = books,
                updatedAt = if (plan.isEmpty()) p.updatedAt else p.updatedAt + ("myBooks" to now()),
            )
        }
        // Only picks flagged for download are queued; with no shelf the picks are still saved but
        // nothing is queued.
        val downloads = plan.filter { it.download }
        if (shelf != null) {
            downloads.forEach { shelf.download(it.paperId, it.bookId) }
        }
        OnboardingDraft.clear()
        // The download toast takes precedence; a plan with picks but no downloads gets the
        // on-phone toast. Shown before the Book tab opens, so its state exists before the tab's
        // composition reads it.
        when {
            downloads.isNotEmpty() -> CleanToasts.show("বই নামছে · শেষ হলে ইন্টারনেট ছাড়াই পড়া যাবে")
            plan.isNotEmpty() -> CleanToasts.show("শুরু করো! বই ফোনেই আছে")
            // empty plan: no toast
        }
        nav.replaceAll(Route.Tab(MainTab.Book))
    }
}
