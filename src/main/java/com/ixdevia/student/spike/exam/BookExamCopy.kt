/*
 * Holds the exam screens' user-facing Bengali text as compile-time constants, grouped by screen
 * area: creative-question answering and self-marking, setup layouts, section rows, the source
 * picker, past-question linkage, self-report and the MCQ end screen. Entries containing %s are
 * positional templates, so any formatting call must pass exactly as many arguments as there are
 * %s, in the order the sentence reads.
 */
package com.ixdevia.student.spike.exam

/** The exam surface's user-facing strings. */
object BookExamCopy {
    // Cq answering + rubric
    const val CQ_INSTRUCTION = "খাতায় প্রতিটি অংশের উত্তর লেখো। শেষ হলে ‘উত্তর লেখা শেষ’ চাপো — তারপর বইয়ের উত্তর দেখাব।"
    const val CQ_SETUP_NOTE = "বইয়ের একটা পূর্ণ সৃজনশীল প্রশ্ন আসবে, যার কোনো অংশ তুমি আগে দেখোনি। খাতায় লিখবে, তারপর বইয়ের উত্তর দেখে প্রতিটি অংশে নিজে নম্বর দেবে।"
    /**
     * One slot, placed before the Bengali counting suffix, so it takes a number.
     */
    const val KEY_SUPPORT_ONE = "‘পারি’ %sটি টাইপের উত্তর মাত্র একটি বই থেকে মেলানো"
    const val SECONDS = "%s সেকেন্ড"
    const val MINUTE_ONE = "১ মিনিট"

    // CqMark
    const val MARK_HEADER = "বইয়ের উত্তরের সাথে মিলিয়ে প্রতিটি অংশে নিজে নম্বর দাও — সৎ থাকলেই কাজে দেবে।"
    const val MARK_GROUP = "%s অংশে নিজে দেওয়া নম্বর"
    const val MARK_PART = "%s অংশ"
    /**
     * Two slots joined by a slash, so swapping the arguments reverses the fraction.
     */
    const val MARK_PART_VALUE = "%s/%s"
    /**
     * Two slots: the part label comes first, then the mark.
     */
    const val MARK_CHIP_DESCRIPTION = "%s অংশে %s নম্বর"
    const val MARK_PART_EMPTY = "নম্বর দাওনি"
    const val MARK_PART_LEVEL = "%s অংশ · %s"
    /**
     * One slot, for the name whose paper is missing.
     */
    const val PAST_NO_PAPER = "%s-এর কোনো প্রশ্নপত্র আমাদের কাছে এখনো নেই"
    const val PAST_NO_DATA = "প্রশ্নপত্রের হিসাব এখনো নেই"
    const val MARK_PENDING = "সব অংশে নম্বর দিলে জমা দিতে পারবে"

    // Screen A text layouts
    const val RULES_LINE = "নিয়ম: %s"
    const val GOAL_FILTER = "তোমার লক্ষ্যের প্রশ্ন আলাদা করে বাছা এখনো হয়নি — তাই সব প্রশ্ন দেখানো হচ্ছে"
    const val PAPER_SHEET_TITLE = "কোন প্রশ্নপত্র?"
    const val PAPER_SHEET_HELPER = "শুধু যেসব প্রশ্নপত্র পুরোটা আমাদের কাছে আছে"
    const val SOURCE_TITLE = "প্রশ্নের উৎস"

    // Section rows + blockers
    const val CELL_TITLE = "%s · %s"
    const val NO_CONTENT_REASON = "অধ্যায় এলে পরীক্ষা দেওয়া যাবে"
    const val ERROR_BODY = "পরীক্ষার তথ্য এখন খোলা গেল না। আবার চেষ্টা করো।"

    // Screen A source picker: each source's label and its help text
    const val SOURCE_ALL = "সব ছাপা প্রশ্ন"
    const val SOURCE_ALL_HELP = "বেছে নেওয়া টপিকের বইয়ে ছাপা MCQ, যেগুলোর উত্তর অ্যাপ নিজে মেলাতে পারে"
    const val SOURCE_BANK = "ব্যাংকের ফিল্টার"
    const val SOURCE_BANK_HELP = "প্রশ্ন ব্যাংকে যে ফিল্টার বেছেছিলে, সেই প্রশ্নগুলো থেকে"
    const val SOURCE_PAPER = "একটি প্রশ্নপত্র"
    const val SOURCE_PAPER_HELP = "পুরো প্রশ্নপত্রটা আমাদের কাছে আছে — তার যে MCQ-গুলো বইয়ে ছাপা, সেগুলো দিয়ে মডেল টেস্ট"
    const val SOURCE_PAST = "আগের বছরের প্রশ্ন"
    /**
     * One slot, filled with the same kind of name that PAST_COUNTED takes first.
     */
    const val SOURCE_PAST_HELP = "%s-এর আগের পরীক্ষায় আসা প্রশ্ন — বইয়ে ছাপা উৎস দেখে বাছাই"
    const val SOURCE_EMPTY = "এই উৎসে অ্যাপ নিজে মেলাতে পারে এমন MCQ এখনো নেই"
    // Screen A ↔ past-question linkage strip
    const val PAST_COUNTED = "এই অধ্যায়ে %s-এর %sটি আগের প্রশ্ন আছে — আমাদের কাছে থাকা %sটি প্রশ্নপত্র থেকে। তুমি ঠিক উত্তর দিয়েছ %sটিতে।"
    // Exam start self-report
    const val SELF_CHECKED = "নিজে মিলিয়ে: %s"
    const val SELF_CHECKED_NOTE = "নিজের খাতা মিলিয়ে দেখে যে টাইপগুলো ‘পারি’ হয়েছে"

    // MCQ end screen
    const val WRITTEN_DESC = "বইয়ের লিখিত সমস্যা"
}
