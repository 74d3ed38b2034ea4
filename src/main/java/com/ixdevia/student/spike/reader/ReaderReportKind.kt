package com.ixdevia.student.spike.reader

/** Kinds of problem a reader can report; [noteTag], when set, leads the note. */
enum class ReaderReportKind(val label: String, val code: String, val noteTag: String?) {
    TEXT("লেখায় ভুল (বানান, শব্দ বাদ)", "text", null),
    /**
     * All three text kinds share the code "text"; only the note tag tells them apart.
     */
    FORMULA("সূত্র বা সংখ্যায় ভুল", "text", "সূত্র বা সংখ্যায় ভুল"),
    FIGURE("ছবি বা টেবিল নেই", "text", "ছবি বা টেবিল নেই"),
    OTHER("অন্য সমস্যা", "other", null),
    ;

    /** The note to send: [noteTag] with the trimmed [typed] text, cut to [max] characters; null when empty. */
    fun note(typed: String?, max: Int = 500): String? {
        val typedText = typed?.trim().orEmpty()
        val joined = if (noteTag != null) {
            if (typedText.isEmpty()) noteTag else "$noteTag: $typedText"
        } else {
            typedText
        }
        // Trimming again after the cut drops whitespace left at the cut. A tagged kind with no
        // typed text still sends its tag.
        return joined.take(max).trim().ifEmpty { null }
    }
}
