package com.ixdevia.student.spike.settings

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.app.TextSize
import com.ixdevia.student.spike.app.ThemeChoice
import com.ixdevia.student.spike.book.ShelfConnection
import com.ixdevia.student.spike.book.ShelfCopy
import com.ixdevia.student.spike.book.ShelfUi
import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.reminder.BookChoices
import com.ixdevia.student.spike.ui.icons.BlIcons

/**
 * Labels and row states for the Settings screen, kept free of Compose.
 */
object SettingsRules {

    val THEMES: List<Pair<ThemeChoice, String>> = listOf(
        ThemeChoice.System to "সিস্টেম",
        ThemeChoice.Light to "দিন",
        ThemeChoice.Dark to "রাত",
    )

    val TEXT_SIZES: List<Pair<TextSize, String>> = listOf(
        TextSize.Small to "ছোট",
        TextSize.Medium to "মাঝারি",
        TextSize.Large to "বড়",
    )

    /**
     * first throws NoSuchElementException when a TextSize has no entry in TEXT_SIZES, so every
     * size needs a label there.
     */
    fun textSizeLabel(size: TextSize): String =
        TEXT_SIZES.first { it.first == size }.second

    /** "সংস্করণ" followed by the version name in Bengali digits. */
    fun version(versionName: String): String = "সংস্করণ ${bnDigits(versionName)}"

    /** Book count and their approximate size on the phone. */
    fun downloaded(books: Int, bytes: Long): String = when {
        // A count of zero or below reads as no books, and the byte size is then ignored.
        books <= 0 -> "কোনো বই নামানো নেই"
        else -> "${ShelfCopy.count(books)} বই · ${ShelfCopy.aboutSize(bytes)}"
    }

    /**
     * Maps the shelf state to the server row: its title, the caption under it,
     * and the online, loading and synced flags.
     */
    fun server(ui: ShelfUi?): ServerRow = when (ui) {
        // A missing shelf state is shown as loading, not as offline.
        null, ShelfUi.Loading -> ServerRow(
            title = "সার্ভারের সাথে যোগাযোগ হচ্ছে",
            meta = "হালনাগাদ হচ্ছে…",
            online = true,
            loading = true,
        )
        ShelfUi.Offline -> ServerRow(
            title = "সার্ভার পাওয়া যায়নি",
            meta = "বইয়ের তালিকা এখনো আনা হয়নি · আবার চেষ্টা করতে চাপো",
            online = false,
            loading = false,
        )
        ShelfUi.NoContent -> ServerRow(
            title = "সার্ভার সংযুক্ত",
            meta = "এখনো কোনো বই নেই · নতুন বই এলে এখানে দেখাবে",
            online = true,
            loading = false,
        )
        is ShelfUi.Ready -> when {
            // Branch order matters. A refresh in progress hides a rejected list, and a rejected
            // list is reported before a connection that is not live.
            ui.refreshing -> ServerRow(
                title = "সার্ভারের সাথে যোগাযোগ হচ্ছে",
                meta = "হালনাগাদ হচ্ছে…",
                online = true,
                loading = true,
            )
            ui.rejected -> ServerRow(
                title = "বইয়ের তালিকা যাচাইয়ে মেলেনি",
                meta = "ফোনে থাকা বই নিরাপদে পড়া যাবে · আবার চেষ্টা করতে চাপো",
                online = false,
                loading = false,
            )
            ui.connection != ShelfConnection.Live -> ServerRow(
                title = "সার্ভার পাওয়া যায়নি",
                meta = "আগে আনা তালিকা দেখছ · আবার চেষ্টা করতে চাপো",
                online = false,
                loading = false,
            )
            else -> ServerRow("সার্ভার সংযুক্ত", meta = null, online = true, loading = false, synced = true)
        }
    }

    /**
     * Only a Ready shelf that is live, not refreshing and not rejected sets synced; every other
     * row keeps false.
     */
    data class ServerRow(
        val title: String,
        val meta: String?,
        val online: Boolean,
        val loading: Boolean,
        val synced: Boolean = false,
    )

    /** "হালনাগাদ: ২ ঘণ্টা আগে" */
    fun synced(at: Long, now: Long): String = "হালনাগাদ: ${ago(at, now)}"

    fun ago(then: Long, now: Long): String {
        // Negative gaps, such as a timestamp ahead of the clock, are clamped to zero and read as
        // just now. The division floors, so 119,999 ms counts as 1 minute.
        val m = ((now - then).coerceAtLeast(0)) / 60_000
        return when {
            m < 1 -> "এইমাত্র"
            m < 60 -> "${bnDigits("$m")} মিনিট আগে"
            // Each unit floors too: 125 minutes shows 2 hours, and 3,000 minutes shows 2 days.
            m < 1440 -> "${bnDigits("${m / 60}")} ঘণ্টা আগে"
            else -> "${bnDigits("${m / 1440}")} দিন আগে"
        }
    }

    /** The icon of a goal option in the goal sheet: the goal row's target. */
    fun goalIcon(option: BookChoices.GoalOption): ImageVector = BlIcons.target

    /** The goals, then the exam month or a note that no date is set. */
    fun goalLine(goals: String, examMonth: String?): String =
        "$goals · ${examMonth ?: "তারিখ দেওয়া নেই"}"
}
