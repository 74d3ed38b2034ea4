/*
 * Holds the Bengali text for the Ask insights screens in one stateless object. Functions build
 * headlines and chip text from a day window and a count, and const vals hold the fixed labels.
 * Every numeric argument passes through n, so day spans and counts reach the UI in Bengali digits.
 * Headlines come in three scopes (a line, a question, several chosen lines). Each scope has a
 * plain form, an including-you form and an only-you form, so the caller picks the wording that
 * matches whether the reader is among the askers.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.text.bnDigits

/**
 * User-facing Bengali copy for the Ask insights: headlines, chips, cues,
 * settings labels, masking labels and the report flow.
 */
object AskInsightsCopy {

    // Renders a number with Bengali digits.
    private fun n(v: Int): String = bnDigits(v.toString())

    // ── Headlines ───────────────────────────────────────────────────────────
    fun headLine(days: Int, count: Int): String =
        "গত ${n(days)} দিনে এই লাইনে ${n(count)} জন প্রশ্ন করেছে"
    fun headQuestion(days: Int, count: Int): String =
        "গত ${n(days)} দিনে এই প্রশ্নে ${n(count)} জন জিজ্ঞেস করেছে"
    /**
     * This sentence treats count as a minimum ("at least"), unlike the single-line and
     * single-question forms, which state it as an exact figure.
     */
    fun headSeveral(days: Int, count: Int): String =
        "গত ${n(days)} দিনে বাছাই করা লাইনে অন্তত ${n(count)} জন প্রশ্ন করেছে"

    // Variants whose count includes the reader.
    fun headLineWithYou(days: Int, count: Int): String =
        "গত ${n(days)} দিনে এই লাইনে তুমিসহ ${n(count)} জন প্রশ্ন করেছে"
    fun headQuestionWithYou(days: Int, count: Int): String =
        "গত ${n(days)} দিনে এই প্রশ্নে তুমিসহ ${n(count)} জন জিজ্ঞেস করেছে"
    fun headSeveralWithYou(days: Int, count: Int): String =
        "গত ${n(days)} দিনে বাছাই করা লাইনে তুমিসহ অন্তত ${n(count)} জন প্রশ্ন করেছে"

    // Variants where only the reader has asked.
    fun headLineOnlyYou(days: Int): String =
        "গত ${n(days)} দিনে এই লাইনে শুধু তুমি প্রশ্ন করেছ"
    /**
     * The only-you forms take no count, because the sentence names the reader alone; the day
     * window still goes through n.
     */
    fun headQuestionOnlyYou(days: Int): String =
        "গত ${n(days)} দিনে এই প্রশ্নে শুধু তুমি জিজ্ঞেস করেছ"
    fun headSeveralOnlyYou(days: Int): String =
        "গত ${n(days)} দিনে বাছাই করা লাইনে শুধু তুমি প্রশ্ন করেছ"

    /**
     * The chip label is only the converted count followed by the word for people, with no verb or
     * question text.
     */
    fun chipCount(count: Int): String = "${n(count)} জন"
    /**
     * Any count above zero adds a middle segment with the number. A count of zero or below falls
     * back to the question and the open-answer prompt, so the chip never claims that zero people
     * asked.
     */
    fun chipDescription(q: String, count: Int): String =
        if (count > 0) "$q · ${n(count)} জন জিজ্ঞেস করেছে · যাচাই করা উত্তর খোলো"
        else "$q · যাচাই করা উত্তর খোলো"

    // ── Group insights ──────────────────────────────────────────────────────
    const val GROUP = "অন্যরা যা জিজ্ঞেস করেছে"
    /**
     * These are compile-time constants, so Kotlin inlines each value at its call sites; any module
     * that uses them needs a rebuild to pick up an edit.
     */
    const val DISCLOSURE = "তোমার প্রশ্ন সংরক্ষিত থাকে আর অন্য শিক্ষার্থীদের সাহায্যে ব্যবহার হতে পারে"
    const val CUE_TITLE = "অন্যরা কোথায় প্রশ্ন করেছে"
    const val CUE_DOTTED = "ফোঁটা-দাগ: অন্যরা জিজ্ঞেস করেছে"
    const val CUE_SOLID = "টানা দাগ: সবচেয়ে বেশি"
    const val CUE_NONE = "এই অধ্যায়ে এখনো কেউ প্রশ্ন করেনি"
    const val RECENT_GROUP = "অন্য শিক্ষার্থীদের প্রশ্ন, তাদের নিজের ভাষায়"

    // ── Own questions ───────────────────────────────────────────────────────
    const val OWN = "নিজের প্রশ্ন করো"
    const val OWN_DETAIL = "লিখে পাঠাও, বইয়ের লাইন পড়ে AI উত্তর দেবে"
    const val RECENT = "অন্যরা নিজের ভাষায় যা জিজ্ঞেস করেছে"
    const val THANKS_AI = "ধন্যবাদ! আমরা উত্তরটা আবার দেখব"
    const val CUE_ON = "চালু · ফোঁটা-দাগ: অন্যরা জিজ্ঞেস করেছে, টানা দাগ: সবচেয়ে বেশি"
    const val CUE_OFF = "বন্ধ · চালু করলে লাইনের নিচে হালকা দাগ"
    const val NEW_ALAP = "নতুন আলাপ শুরু হলো · আগেরটা “আগের আলাপ”-এ আছে"

    // ── Settings ────────────────────────────────────────────────────────────
    const val SETTINGS_CUE = "পড়ার সময় অন্যদের প্রশ্নের দাগ"
    const val SETTINGS_CUE_ON = "চালু · অন্যরা প্রশ্ন করেছে এমন লাইনের নিচে দাগ"
    const val SETTINGS_CUE_OFF = "বন্ধ"

    // Verified-answer chips and related labels
    const val CUE_MINI = "দাগের মানে"
    const val SETTINGS_GROUP = "AI প্রশ্ন"
    const val SETTINGS_MINE = "আমার প্রশ্নগুলো"
    const val SUB_MANY =
        "তুমি একা নও · সবচেয়ে বেশি এসেছে এই প্রশ্নগুলো, উত্তর শিক্ষক যাচাই করেছেন"
    const val SUB_FAQ_ONLY = "যাচাই করা উত্তর আছে · খুলে দেখো"
    /**
     * The value opens with a space and a separator, so it reads correctly only when appended after
     * other history text.
     */
    const val HISTORY_FAQ = " · যাচাই করা উত্তর থেকে শুরু"
    const val VIA_FAQ = "অনেকে এই প্রশ্ন করেছে"
    const val THANKS_FAQ = "ধন্যবাদ! শিক্ষক উত্তরটা আবার দেখবেন"
    const val LABEL_FAQ = "AI উত্তর · শিক্ষক যাচাই করেছেন"

    /**
     * This pairs with SUB_ONE and SUB_MANY, which differ from each other only in singular versus
     * plural question wording.
     */
    const val SUB_NONE = "যাচাই করা উত্তর এখনো তৈরি হয়নি · নিজে জিজ্ঞেস করো"

    // ── Cue toasts and masking labels ───────────────────────────────────────
    const val SUB_ONE = "তুমি একা নও · সবচেয়ে বেশি এসেছে এই প্রশ্নটা, উত্তর শিক্ষক যাচাই করেছেন"
    const val LOCK = "উত্তর ঢাকা থাকবে · শুধু পথ"
    const val CUE_TOAST_ON = "চালু হলো · দাগ দেওয়া লাইনে চাপলে দেখবে অন্যরা কী জিজ্ঞেস করেছে"
    const val CUE_TOAST_OFF = "বন্ধ হলো · লাইনের নিচে আর দাগ দেখাবে না"
    const val MASK_EMAIL = "ইমেইল লুকানো"
    const val MASK_PHONE = "ফোন নম্বর লুকানো"
    const val MASK_LINK = "লিংক লুকানো"
    const val MASK_NUMBER = "নম্বর লুকানো"
    const val MASK_NAME = "নাম লুকানো"

    // ── Report flow ─────────────────────────────────────────────────────────
    const val REPORT = "ভুল মনে হচ্ছে?"
    const val REPORT_TITLE_FAQ = "যাচাই করা উত্তরে ভুল?"
    const val REPORT_TITLE_AI = "AI উত্তরে ভুল?"
    const val REPORT_NOTE = "চাইলে একটু লেখো (ঐচ্ছিক)"
    const val REPORT_SEND = "পাঠাও"
    /**
     * The reason labels are bare display strings with no separate key, so a caller that compares
     * or stores the text itself would be affected by any change in wording.
     */
    const val REASON_WRONG = "ভুল তথ্য বা ভুল হিসাব"
    const val REASON_NO_ANSWER = "প্রশ্নের উত্তর হয়নি"
    const val REASON_NOT_BOOK = "বইয়ের লাইনের সাথে মেলে না"
    const val REASON_COVERED = "ঢাকা উত্তর বলে দিয়েছে"
    const val REASON_OTHER = "অন্য সমস্যা"
}
