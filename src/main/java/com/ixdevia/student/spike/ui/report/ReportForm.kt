package com.ixdevia.student.spike.ui.report

/** The rules of the report form: the preselected kind and the note's length. */
object ReportForm {

    /** Longest note in code points; the report outbox refuses a longer one. */
    const val NOTE_MAX = 500

    /** A single offered kind is chosen from the start; with several the student picks one. */
    fun initialKind(kinds: List<ReportKind>): ReportKind? = kinds.singleOrNull()

    /** Code points, so a character outside the BMP counts once. */
    fun noteLength(note: String): Int = note.codePointCount(0, note.length)

    /** Cuts [note] to [NOTE_MAX] code points, never inside a surrogate pair. */
    fun clampNote(note: String): String =
        if (noteLength(note) <= NOTE_MAX) note
        else note.substring(0, note.offsetByCodePoints(0, NOTE_MAX))

    /** The note as sent: trimmed, or null when nothing is written. */
    fun submittedNote(note: String): String? = note.trim().ifEmpty { null }
}
