package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.delivery.InstallFailure
import com.ixdevia.student.spike.learn.text.bnDigits
import java.util.Locale

/**
 * The shelf's words: every label, every line and every spoken description it shows.
 */
object ShelfCopy {

    const val EYEBROW_READY = "ফোনে আছে · সর্বশেষ সংস্করণ"
    const val EYEBROW_NOT_ON_PHONE = "ফোনে নেই"

    const val EYEBROW_UPDATE = "নতুন সংস্করণ এসেছে"

    const val EYEBROW_INCOMPLETE = "কিছু অংশ এখনো নামানো হয়নি"

    const val EYEBROW_UNAVAILABLE = "এখনো নামানো যায় না"

    /** Eyebrow while a revision is downloading. Carries no byte counts. */
    const val EYEBROW_DOWNLOADING = "নামছে"

    /**
     * A size in Bangla digits: KB below a tenth of a megabyte, MB above it
     * (one decimal below ten MB, none from ten up).
     */
    fun size(bytes: Long): String = when {
        // Zero and negative sizes both show as zero KB instead of passing a negative number to the
        // branches below.
        bytes <= 0L -> "০ KB"
        // Below a tenth of a megabyte (0.1 × 1,048,576 ≈ 104,857.6 bytes) the size is shown in KB,
        // rounded up, so any non-zero size shows at least one KB. For example, 1 byte shows as 1
        // KB and 104,857 bytes shows as 103 KB.
        bytes < 104_858L -> bnDigits(((bytes + 1023) / 1024).toString()) + " KB"
        else -> {
            // From 104,858 bytes upward the size is in MB, so the smallest value here prints as
            // 0.1 MB and meets the KB branch without a gap.
            val megabytes = bytes / (1024.0 * 1024.0)
            // The cut is made on the unrounded value, so 9.96 MB still takes "%.1f" and prints
            // "10.0 MB", while 10.0 and above print with no decimal.
            val format = if (megabytes >= 10) "%.0f MB" else "%.1f MB"
            // Locale.ROOT keeps ASCII digits and a '.' separator whatever the device locale, so
            // bnDigits always receives the same shape of string.
            bnDigits(String.format(Locale.ROOT, format, megabytes))
        }
    }

    /** A size prefixed with "প্রায়": "প্রায় ১০৮.৫ MB". */
    fun aboutSize(bytes: Long): String = "প্রায় ${size(bytes)}"

    /** A fraction as a whole Bangla percentage: "৬৫%". */
    fun percent(fraction: Float): String {
        // The value is truncated, not rounded, so 0.656 gives 65. The clamp holds results from
        // fractions outside 0..1 within 0..100, and NaN becomes 0 through toInt.
        val whole = (fraction * 100).toInt().coerceIn(0, 100)
        return bnDigits(whole.toString()) + "%"
    }

    fun count(n: Int): String = bnDigits(n.toString()) + "টি"

    /**
     * How much of a subject sits on the phone, in words rather than bars: "১৪টি পত্র ·
     * ৪৯টি বই · ৩টি ফোনে". The phone count is left out when it is zero.
     */
    fun subjectMeta(papers: Int, books: Int, onPhone: Int): String = listOfNotNull(
        "${count(papers)} পত্র",
        "${count(books)} বই",
        if (onPhone > 0) "${count(onPhone)} ফোনে" else null
    ).joinToString(" · ")

    /** Why the books screen has nothing to draw, and what to do about it. */
    const val OFFLINE_TITLE = "বইয়ের তালিকা আনা যায়নি"
    const val OFFLINE_BODY = "ইন্টারনেট বা সার্ভার পাওয়া যায়নি। একটু পরে আবার চেষ্টা করো।"
    const val RETRY = "আবার চেষ্টা করো"
    const val BOOKS = "বইগুলো"

    const val EMPTY_TITLE = "এখনো কোনো বই নেই"
    const val EMPTY_BODY = "নতুন বই যোগ হলে এখানে দেখাবে।"

    /** Said when a book is not listed. */
    const val BOOK_NOT_LISTED = "এই বই এখনো নামানো যায় না।"

    // ---- The download button ----

    const val DOWNLOAD = "নামাও"
    const val DOWNLOADING = "নামছে…"

    /** Downloads every book; names the size when it is known. */
    fun downloadAll(bytes: Long): String =
        if (bytes > 0) "সব বই নামাও · ${size(bytes)}" else "সব বই নামাও"

    fun downloading(fraction: Float): String = "নামছে ${percent(fraction)}"

    /**
     * Zero or unknown size drops the size part and leaves the bare label, as downloadAll and rest
     * also do.
     */
    fun update(bytes: Long): String =
        if (bytes > 0) "হালনাগাদ করো · ${size(bytes)}" else "হালনাগাদ করো"

    /** Some parts of the book are here and the rest are not. */
    fun rest(bytes: Long): String =
        if (bytes > 0) "বাকি অংশ নামাও · ${size(bytes)}" else "বাকি অংশ নামাও"

    /** Parts finished out of all parts, then bytes done out of the total. */
    fun progressLine(finished: Int, parts: Int, done: Long, total: Long): String =
        "${bnDigits(finished.toString())}/${bnDigits(parts.toString())} অংশ · " +
            "${size(done)} / ${size(total)}"

    const val REMOVE = "সরাও"

    /** What "সব বই নামাও" promises, spoken after the label. */
    const val DOWNLOAD_NOTE = "একবার নামালে ইন্টারনেট ছাড়াই পড়া যাবে।"

    const val FAILED = "নামানো যায়নি"
    const val FAILED_KEPT = "নামানো যায়নি · আগের সংস্করণ চালু আছে"
    const val OTHER_BOOK_RUNNING = "এই পত্রের আরেকটি বই নামছে · শেষ হলে এটা নামাও"

    // ---- One spoken description per book cell ----

    const val MY_BOOK = "আমার বই"

    fun myBookMeta(writer: String): String = "$writer · ক্লাসে যে বই পড়ো"

    const val MY_BOOK_PICK = "বেছে নাও"

    const val MY_BOOK_NOTE = "ক্লাসে যে বই পড়ো সেটা বাছো। খোঁজা আর প্রশ্নে এই বই আগে আসবে।"

    /** The paper's name followed by "বিস্তারিত". */
    fun paperDetailsDescription(paperName: String): String = "$paperName, বিস্তারিত"
    const val PAPER_TITLE = "পত্রের বিস্তারিত"
    const val PAPER_DETAILS = "বিস্তারিত"
    const val DOWNLOAD_TITLE = "ফোনে নামাও"

    const val REMOVE_TITLE = "ফোন থেকে সরাবে?"
    const val REMOVE_BOOK_BODY = "এই বইয়ের পাতা ফোন থেকে মুছে যাবে। পড়ার জায়গা, বুকমার্ক আর তোমার উত্তর থেকে যাবে; পরে আবার নামাতে পারবে।"
    const val REMOVE_BOOK_ROW = "এই বই ফোন থেকে সরাও"
    const val REMOVE_ROW = "ফোন থেকে সরাও"
    const val REMOVE_ROW_META = "জায়গা খালি হবে; পড়ার জায়গা আর বুকমার্ক থেকে যাবে"
    const val REMOVED = "ফোন থেকে সরানো হলো"
    const val PHONE_SPACE = "ফোনে জায়গা"
    const val CANCEL = "বাতিল করো"
    const val KEEP = "থাক"
    const val SETTINGS = "সেটিংস"

    /** Removing a whole paper; names the space freed when it is known. */
    fun removePaperBody(bytes: Long): String =
        (if (bytes > 0) "পত্রের বইগুলো ফোন থেকে মুছে যাবে, ${aboutSize(bytes)} জায়গা খালি হবে। "
        else "পত্রের বইগুলো ফোন থেকে মুছে যাবে। ") +
            "পড়ার জায়গা, বুকমার্ক আর তোমার উত্তর থেকে যাবে; পরে আবার নামাতে পারবে।"

    fun eyebrowSome(onPhone: Int): String =
        "${count(onPhone)} বই ফোনে আছে · সর্বশেষ সংস্করণ"

    const val TITLE = "বই"

    const val SUBJECTS = "বিষয়"

    const val TOPICS = "টপিক"
    const val RECENT = "শেষ পড়া"
    const val WHOLE_CHAPTER = "পুরো অধ্যায় পড়ো"
    const val CHAPTER_NOT_YET = "এই অধ্যায় এখনো আসেনি"
    const val CHAPTER_TOPICS_NOT_YET = "এই অধ্যায়ের টপিক এখনো আসেনি"
    const val TOPIC_NOT_YET = "এই টপিক এখনো আসেনি"

    /** A chapter's shape: "১৬টি টপিক · ১০৭–১২৩". */
    fun chapterMeta(topics: Int, span: String?): String =
        listOfNotNull("${count(topics)} টপিক", span).joinToString(" · ")

    /** Progress worth hearing: "পড়া ৭০%", not "৭০%". */
    fun read(percent: Int): String = "পড়া ${bnDigits(percent.toString())}%"

    /**
     * A null percent drops the progress part entirely, while zero or a negative value reads as not
     * started. With both span and percent null the result is an empty string.
     */
    fun topicMeta(span: String?, percent: Int?): String =
        listOfNotNull(
            span,
            percent?.let { if (it > 0) read(it) else "শুরু হয়নি" }
        ).joinToString(" · ")

    /** "৫.২": chapter and topic number. */
    fun topicNumber(chapter: Int, topic: Int): String =
        "${bnDigits(chapter.toString())}.${bnDigits(topic.toString())}"

    /** A page range: "১০৭–১২৩" (one page: "৪৬"). */
    fun pageSpan(first: String, last: String): String {
        val a = bnDigits(first)
        // Equality is checked on the strings as passed, before digit conversion, so "046" and "46"
        // count as two different pages.
        return if (first == last) a else "$a–${bnDigits(last)}"
    }

    /** The same range spoken whole: "পৃষ্ঠা ১০৭ থেকে ১২৩". */
    fun spokenSpan(first: String, last: String): String {
        val a = bnDigits(first)
        // Uses the same single-page rule as pageSpan, so the shown range and the spoken range
        // always agree.
        return if (first == last) "পৃষ্ঠা $a" else "পৃষ্ঠা $a থেকে ${bnDigits(last)}"
    }

    /** The non-blank parts joined with " · ". */
    fun rowDescription(vararg parts: String?): String =
        parts.filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")

    fun openPlace(title: String, page: String): String =
        "$title, পৃষ্ঠা $page খোলো"

    fun topicSpoken(chapter: Int, topic: Int): String =
        "অধ্যায় ${bnDigits(chapter.toString())}, টপিক ${bnDigits(topic.toString())}"

    fun chapterSpoken(order: Int): String = "অধ্যায় ${bnDigits(order.toString())}"

    /** One spoken line per paper: what is here, then what is on the phone. */
    fun paperMeta(books: Int, onPhone: Int): String =
        "${count(books)} বই · ${count(onPhone)} ফোনে"

    const val ON_PHONE = "ফোনে আছে"
    const val NOT_STARTED = "শুরু হয়নি"
    const val NOT_LISTED = "এখনো আসেনি"

    const val EDITION_ONLY = "একটি সংস্করণ"
    const val EDITION_TITLE = "কোন সংস্করণ?"

    const val EDITION_CURRENT = "চলতি সংস্করণ"

    const val EDITION_OLDER = "আগের সংস্করণ"

    fun editionNumber(n: Int): String = "সংস্করণ ${bnDigits(n.toString())}"

    /**
     * One cell, one line about itself: the writer, the title when it differs from the
     * writer, then the status.
     */
    fun cellDescription(title: String, writer: String, status: String): String =
        listOfNotNull(writer, title.takeIf { it != writer }, status).joinToString(", ")

    /** Whose book it is, then its weight: "শ্রেণি ৩ · ৪১.৯ MB". */
    fun bookMeta(writer: String, bytes: Long): String =
        if (bytes > 0) "$writer · ${size(bytes)}" else writer

    const val OK = "ঠিক আছে"
    const val DOWNLOADED = "নামানো হলো · এখন ইন্টারনেট ছাড়াই পড়া যাবে"

    // ---- Refresh ----

    const val REFRESH = "হালনাগাদ"
    const val REFRESHED = "হালনাগাদ হলো · সব বই সর্বশেষ"
    const val REFRESHED_UPDATE = "নতুন সংস্করণ এসেছে · পত্রের বিস্তারিতে হালনাগাদ করো"
    const val REFRESH_OFFLINE = "সার্ভার পাওয়া যায়নি · ফোনে থাকা বই পড়া যাবে"
    const val NOTHING_NEW = "নতুন কিছু নেই · সব বই সর্বশেষ সংস্করণে"
    const val UPDATED_GET_BOOK = "হালনাগাদ হলো · এবার বইটা নামাও"
    const val UPDATE_FIRST = "এই পত্রের নতুন সংস্করণ এসেছে। আগে হালনাগাদ করো, তারপর এই বই নামাও।"
    const val UPDATE_FIRST_SHORT = "আগে হালনাগাদ"
    const val UPDATE_NOTE = "এখনকার সংস্করণেই পড়া চলবে; নতুনটা নামানো ও যাচাই শেষ হলে সেটা চালু হবে।"
    const val UPDATE_ROW = "হালনাগাদ"
    const val UPDATE_ROW_CURRENT = "সব বই সর্বশেষ সংস্করণে আছে"

    /**
     * Unlike update and rest, this always appends a size, so zero or unknown bytes show as zero
     * KB.
     */
    fun updateRowNew(bytes: Long): String = "নতুন সংস্করণ · ${size(bytes)}"

    /** What went wrong with an install, and what the student can do about it. */
    fun failureBody(failure: InstallFailure): String = when (failure) {
        // There is no else branch, so a new InstallFailure case will not compile until it is given
        // its own message here.
        InstallFailure.Network ->
            "সংযোগ পাওয়া যায়নি। যতটুকু নেমেছে রাখা আছে; আবার চেষ্টা করলে সেখান থেকেই চলবে।"
        InstallFailure.LowStorage ->
            "ফোনে জায়গা কম। কিছু জায়গা খালি করে আবার চেষ্টা করো।"
        InstallFailure.Storage ->
            "ফোনে সেভ করা যায়নি। আবার চেষ্টা করো।"
        InstallFailure.Rejected ->
            "নামানো ফাইল যাচাইয়ে মেলেনি, তাই রাখা হয়নি।"
    }
}
