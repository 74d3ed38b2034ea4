package com.ixdevia.student.spike.ask

/**
 * Why a learner flagged an answer. [wire] is the value sent for the
 * reason; [label] is the Bangla menu line shown to the learner.
 */
enum class AnswerReportReason(val wire: String, val label: String) {
    /**
     * Each [wire] value is distinct; editing one changes what is sent for that reason.
     */
    Wrong("wrong", "ভুল তথ্য বা ভুল হিসাব"),
    NotBook("not-book", "বইয়ের লাইনের সাথে মেলে না"),
    NoAnswer("no-answer", "প্রশ্নের উত্তর হয়নি"),
    Covered("covered", "ঢাকা উত্তর বলে দিয়েছে"),
    Other("other", "অন্য সমস্যা"),
}
