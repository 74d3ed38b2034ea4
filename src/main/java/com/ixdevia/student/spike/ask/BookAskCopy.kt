package com.ixdevia.student.spike.ask

/**
 * Copy for the ask overlay shell.
 */
object BookAskCopy {
    const val BUILDING = "বইয়ের লাইন সাজাচ্ছি…"

    const val NO_PAPER = "এখনো কোনো বই নামানো হয়নি"

    /**
     * Action label paired by name with NO_PAPER.
     */
    const val NO_PAPER_CTA = "বই ট্যাবে যাও"

    const val CLOSE = "বন্ধ করো"
}
