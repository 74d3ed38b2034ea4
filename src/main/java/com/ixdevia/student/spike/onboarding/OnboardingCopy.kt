/*
 * Holds the fixed Bangla text for the onboarding screens, plus two helpers that build labels with
 * numbers turned into Bangla digits by bnDigits.
 */
package com.ixdevia.student.spike.onboarding

import com.ixdevia.student.spike.learn.text.bnDigits

/**
 * Bangla copy for the onboarding screens.
 * Numerals pass through bnDigits().
 */
object OnboardingCopy {
    const val WELCOME_TITLE = "তোমার বই, এখন ফোনে, প্রতিটা লাইন ধরে শেখা"
    const val WELCOME_NOTE = "ক্লাসের ছাপা বই হুবহু পড়বে। কোনো লাইন না বুঝলে চেপে জিজ্ঞেস করো, AI বইয়ের লাইন পড়ে উত্তর দেবে।"
    const val WELCOME_LOOP_MASTER = "সব টাইপ আয়ত্ত করো"
    const val WELCOME_LOOP_READ = "পড়ো"
    const val WELCOME_LOOP_CHECK = "ঝাঁঝরা করো"
    /**
     * Joins the three loop words above in the order read, check, master.
     */
    const val WELCOME_LOOP_DESCRIPTION = "পড়ো, তারপর ঝাঁঝরা করো, তারপর সব টাইপ আয়ত্ত করো"
    const val WELCOME_CTA = "শুরু করি"

    const val GOAL_TITLE = "কোন পরীক্ষার জন্য পড়ছ?"

    const val SUBJECTS_TITLE = "কোন বিষয়গুলো পড়বে?"

    const val BOOK_TITLE = "ক্লাসে কোন বই পড়ো?"
    const val BOOK_NOTE = "এটাকে \"আমার বই\" ধরব। পরে বই ট্যাব থেকে বদলাতে পারবে।"
    const val BOOK_CTA_NO_DOWNLOAD = "শুরু করো"
    const val BOOK_CTA = "বই নামাও ও শুরু করো"

    /**
     * OnboardingFlow.finish shows this text and STARTED as its own string literals, so editing
     * these constants does not change its toasts.
     */
    const val STARTED_ON_PHONE = "শুরু করো! বই ফোনেই আছে"
    const val STARTED = "বই নামছে · শেষ হলে ইন্টারনেট ছাড়াই পড়া যাবে"
    const val RETRY = "আবার চেষ্টা করো"

    const val NEED_INTERNET_TITLE = "ইন্টারনেট লাগবে"
    const val NEED_INTERNET_BODY = "বইয়ের তালিকা আনতে একবার ইন্টারনেট লাগবে। সংযোগ চালু করে আবার চেষ্টা করো।"

    const val NO_BOOKS_TITLE = "এখনো কোনো বই আসেনি"
    const val NO_BOOKS_BODY = "নতুন বই এলে বই ট্যাবে দেখাবে। এখন শুরু করতে পারো।"
    const val NO_BOOKS_CTA = "বই ট্যাবে চলো"

    const val NEXT = "পরের ধাপ"
    const val BACK = "আগের ধাপ"

    /**
     * The step is zero-based, so one is added before conversion: step 0 gives ধাপ ১, মোট ৪. The
     * total of four is fixed in the text.
     */
    fun stepDescription(step: Int): String = "ধাপ ${bnDigits((step + 1).toString())}, মোট ৪"

    /**
     * Only the book count is converted to Bangla digits; papers is inserted as given.
     */
    fun subjectMeta(papers: String, books: Int): String =
        "$papers · ${bnDigits(books.toString())}টি বই"
}
