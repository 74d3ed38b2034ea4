/*
 * Holds the Bengali strings for the student settings screen as compile-time constants, ordered
 * like the screen's sections: header, books and storage, reading habit, appearance, other, then
 * reset dialogs and results. A constant with a _META sibling is a main line, and the sibling is
 * its secondary line.
 */
package com.ixdevia.student.spike.settings

/**
 * Bengali copy for the student settings screen and its reset, export and server-status messages.
 */
internal object SettingsCopy {
    // head
    const val TITLE = "সেটিংস"
    const val BACK_CRUMB = "বই"

    // group: বই আর জায়গা
    const val GROUP_BOOKS = "বই আর জায়গা"
    const val DOWNLOADED = "ফোনে নামানো বই"
    /**
     * Ends in a single ellipsis character, not three dots.
     */
    const val SERVER_LOADING = "হালনাগাদ হচ্ছে…"
    const val SERVER_ON = "সার্ভার সংযুক্ত"
    /**
     * Strings with " · " join a status clause and a hint clause.
     */
    const val SERVER_NO_BOOKS = "এখনো কোনো বই নেই · নতুন বই এলে এখানে দেখাবে"
    const val SERVER_CHECKING = "সার্ভারের সাথে যোগাযোগ হচ্ছে"
    const val SERVER_OFF = "সার্ভার পাওয়া যায়নি"
    /**
     * Tells the student an earlier list is being shown and a tap retries; SERVER_OFF_NO_LIST
     * covers the case where no list was ever fetched.
     */
    const val SERVER_OFF_META = "আগে আনা তালিকা দেখছ · আবার চেষ্টা করতে চাপো"
    const val SERVER_REJECTED = "বইয়ের তালিকা যাচাইয়ে মেলেনি"
    /**
     * After a failed list check, this still says books already on the phone can be read.
     */
    const val SERVER_REJECTED_META = "ফোনে থাকা বই নিরাপদে পড়া যাবে · আবার চেষ্টা করতে চাপো"
    const val SERVER_OFF_NO_LIST = "বইয়ের তালিকা এখনো আনা হয়নি · আবার চেষ্টা করতে চাপো"
    const val DATA_EXPORT = "শেখার রেকর্ড ফাইলে রাখো"
    /**
     * Notes that the learning record exists only on this phone.
     */
    const val DATA_EXPORT_META = "ফোন বদলালে কাজে লাগবে; রেকর্ড শুধু এই ফোনেই থাকে"
    const val DATA_EXPORT_DONE = "ফাইলে রাখা হয়েছে · ফাইলটা যত্ন করে রেখো"
    const val DATA_EXPORT_FAILED = "ফাইলে রাখা গেল না · আবার চেষ্টা করো"

    // group: পড়ার অভ্যাস
    const val GROUP_HABIT = "পড়ার অভ্যাস"
    const val GOAL = "লক্ষ্য ও পরীক্ষার তারিখ"
    const val GOAL_QUESTION = "কোন পরীক্ষার জন্য পড়ছ?"
    const val GOAL_ALSO = "সাথে আর কোনো পরীক্ষা (ঐচ্ছিক)"
    const val EXAM_DATE = "পরীক্ষার তারিখ"
    const val DATE_NONE = "তারিখ দেওয়া নেই"
    const val REMINDER = "রোজ মনে করিয়ে দাও"
    const val REMINDER_OFF = "বন্ধ"

    // group: চেহারা
    const val GROUP_LOOK = "চেহারা"
    const val THEME_SYSTEM = "সিস্টেম"
    const val THEME_DAY = "দিন"
    const val THEME_NIGHT = "রাত"
    const val TEXT_SIZE = "বইয়ের লেখার মাপ"
    /**
     * Sample physics sentence for previewing the text size.
     */
    const val TEXT_PREVIEW = "বল একটি ভেক্টর রাশি: এর মান ও দিক দুটোই আছে।"
    const val TEXT_SMALL = "ছোট"
    const val TEXT_MEDIUM = "মাঝারি"
    const val TEXT_LARGE = "বড়"
    const val ONBOARDING = "শুরুর পরিচয় আবার দেখো"
    const val REDUCE_MOTION = "কম অ্যানিমেশন"
    const val HAPTICS = "কম্পন (হ্যাপটিক)"

    // group: অন্যান্য
    const val GROUP_OTHER = "অন্যান্য"
    const val BILINGUAL = "পরিভাষা বাংলা + ইংরেজি"
    /**
     * Shows the bilingual format: Bengali term, then English in parentheses.
     */
    const val BILINGUAL_META = "যেমন: লব্ধি (Resultant)"
    const val WELLBEING = "মন খারাপ? কথা বলার জায়গা"
    const val OK = "ঠিক আছে"
    const val RESET_ALL = "শুরু থেকে সব নতুন করে"
    const val RESET_ALL_META = "রেকর্ড আর পছন্দ মুছে শুরুর পরিচয় থেকে"
    const val ABOUT = "Boial সম্পর্কে"

    // reset confirmations and results
    const val RESET_LEARNING = "শেখার রেকর্ড মুছে ফেলো"
    const val RESET_LEARNING_META = "উত্তর, টাইপের অবস্থা আর XP"
    const val RESET_LEARNING_YES = "মুছে ফেলো"
    const val RESET_ALL_YES = "সব নতুন করে শুরু করো"
    const val RESET_TITLE = "নিশ্চিত?"
    /**
     * Learning reset clears answers, type states and XP but keeps books, bookmarks and submitted
     * feedback.
     */
    const val RESET_LEARNING_CONFIRM = "সব উত্তর, টাইপগুলোর অবস্থা আর XP মুছে যাবে। বই, বুকমার্ক আর জমা থাকা মতামত থাকবে।"
    /**
     * Full reset also clears goal and time preferences and restarts from onboarding; books and
     * bookmarks stay.
     */
    const val RESET_ALL_CONFIRM = "সব উত্তর, টাইপগুলোর অবস্থা, XP আর তোমার লক্ষ্য-সময়ের পছন্দ মুছে যাবে, তারপর অ্যাপ একদম শুরু থেকে চালু হবে। বই ও বুকমার্ক থাকবে।"
    const val RESET_NO = "থাক"
    /**
     * Says new answers are still checked but no longer saved to the record.
     */
    const val LOG_FULL = "শেখার রেকর্ড অনেক বড় হয়ে গেছে · নতুন উত্তর যাচাই হবে, কিন্তু রেকর্ডে জমা হবে না"
    const val RESET_LEARNING_DONE = "শেখার রেকর্ড মুছে ফেলা হয়েছে · বই আর বুকমার্ক আগের মতোই আছে"
}
