/*
 * Holds the fixed Bengali text for the reminder notification, its channel, the study-time
 * settings, the exam-date picker and the goal choices. Other code reads these values directly;
 * ReminderPolicy.title and body return TITLE and BODY unchanged.
 */
package com.ixdevia.student.spike.reminder

/** Bengali strings for the study reminder. */
object ReminderCopy {
    const val TITLE = "পড়ার সময় হয়েছে"
    const val BODY = "বই খোলো — যেখানে থেমেছিলে সেখান থেকেই শুরু।"

    // Notification channel
    const val CHANNEL_ID = "study-reminder"
    /**
     * Name and description take effect only when ensureChannel creates the channel. It returns
     * early once a channel with CHANNEL_ID exists, so edits here do not reach devices that already
     * have it.
     */
    const val CHANNEL_NAME = "পড়ার রিমাইন্ডার"
    const val CHANNEL_DESCRIPTION = "তোমার বেছে নেওয়া সময়ে দিনে একবার পড়তে বসার ছোট্ট মনে করিয়ে দেওয়া।"

    // Settings
    const val STUDY_TIME = "কখন মনে করিয়ে দেব?"
    const val HOUR = "ঘণ্টা"
    const val MINUTE = "মিনিট"
    /**
     * Appends a fixed Bengali suffix after the argument and a space. For example, less(HOUR)
     * yields HOUR's text, a space, then the suffix.
     */
    fun less(what: String): String = "$what কমাও"
    fun more(what: String): String = "$what বাড়াও"

    // Permission-denied inline hint
    const val PERMISSION_OFF = "নোটিফিকেশনের অনুমতি বন্ধ আছে · ফোনের সেটিংসে চালু করো"

    // Date-picker pane
    const val DATE_NONE = "তারিখ দেওয়া নেই"
    const val DATE_HELPER = "তারিখ দিলে পরীক্ষার আগের ৩০ দিনে রিভিশন বাড়বে।"
    const val PICK_DATE_TITLE = "পরীক্ষার তারিখ"
    const val PICK_OK = "ঠিক আছে"
    const val PICK_CANCEL = "থাক"
    const val PICK_CLEAR = "তারিখ মুছে দাও"

    // Bengali month names (January-indexed)
    val MONTHS = listOf(
        "জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল", "মে", "জুন",
        "জুলাই", "আগস্ট", "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর",
    )
    /**
     * MONTHS is indexed from zero for January, so month number m maps to MONTHS[m - 1].
     */
    const val PREV_MONTH = "আগের মাস"
    const val NEXT_MONTH = "পরের মাস"

    // Canned goals
    const val GOAL_BUET = "প্রকৌশল (BUET-ধাঁচ)"
    const val GOAL_DU = "বিশ্ববিদ্যালয় (ঢাবি-ধাঁচ)"
    const val GOAL_MEDICAL = "মেডিকেল"
    const val GOAL_HSC = "HSC বোর্ড"
}
