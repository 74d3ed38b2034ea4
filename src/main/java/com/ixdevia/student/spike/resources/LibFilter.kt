package com.ixdevia.student.spike.resources

/** The resource library's filters: the pill's label and its test tag. */
internal enum class LibFilter(val label: String, val tag: String) {
    ALL("সব", "res-filter-all"),
    VIDEO("ভিডিও", "res-filter-video"),
    ANIM("অ্যানিমেশন", "res-filter-anim"),
    OPEN("বাকি আছে", "res-filter-open"),
    PHONE("ফোনে আছে", "res-filter-phone"),
}
