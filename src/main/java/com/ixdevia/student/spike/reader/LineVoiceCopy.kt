/*
 * Gathers the fixed Bengali strings for the line voice sheet and keeps three saved choices in one
 * private preferences file. choose records the user's decision, marking the sheet as explained and
 * clearing the denial. markDenied turns auto-listen off and records the denial. autoListen and
 * firstPhase turn these saved choices into how the sheet opens. words and minWords set how long a
 * spoken question must be.
 */
package com.ixdevia.student.spike.reader

import android.content.Context
import com.ixdevia.student.spike.ask.AskAiFailure
import com.ixdevia.student.spike.ask.AskAiReply
import com.ixdevia.student.spike.ask.AskThread
import com.ixdevia.student.spike.ask.TurnState

object LineVoiceCopy {
    const val TAP_TO_SPEAK = "মাইকে চাপো, অথবা নিচের কোনো কাজ বাছো"
    const val LISTENING = "বলো, শুনছি…"
    const val LISTENING_SUB = "এই লাইন নিয়ে যা জানতে চাও"
    const val HEARD_NOTHING = "কিছু শোনা যায়নি"
    const val OPEN_SETTINGS = "সেটিংস"
    const val OPEN_SETTINGS_DESCRIPTION = "ফোনের সেটিংসে Readwell-এর মাইকের অনুমতি খোলো"
    const val THINKING = "AI এই লাইন আর পাতা পড়ে উত্তর লিখছে…"

    const val YOUR_QUESTION = "তোমার প্রশ্ন"

    const val MIC_START = "মাইক চালু করো"
    const val MIC_STOP = "শোনা থামাও"
    const val MIC_DENIED = "মাইকের অনুমতি নেই"
    const val MIC_DENIED_SUB = "সেটিংসে মাইক চালু করো, অথবা নিচে লিখে প্রশ্ন করো"
    const val MIC_OFF = "মাইক বন্ধ"
    const val MIC_OFF_SUB = "মুখে প্রশ্ন করতে মাইকে চাপো"
    const val NOT_NOW = "এখন না"
    const val ALLOW = "অনুমতি দাও"
    const val EXPLAIN = "লাইনে চাপলে তোমার প্রশ্ন শুনব"
    const val EXPLAIN_BODY = "মুখে বললেই AI এই লাইন ধরে উত্তর দেবে। এর জন্য মাইকের অনুমতি লাগবে।"
    const val TOO_SHORT = "ঠিক শুনতে পাইনি"
    const val NOT_IN_BOOK = "এই লাইনের পাতায় এর উত্তর নেই · অন্যভাবে জিজ্ঞেস করো"
    const val FAILED = "AI উত্তর আনা গেল না · আবার বলতে মাইকে চাপো"

    /**
     * Default word minimum for a question; minWords lowers it to 1 once the thread has any turn
     * that is not an error.
     */
    const val MIN_WORDS = 2

    /**
     * The name of the preferences file; the keys below are the only entries this object reads or
     * writes in it.
     */
    private const val PREFS = "line-voice"
    private const val AUTO = "auto-listen"
    private const val DENIED = "denied"
    private const val EXPLAINED = "explained"

    val POLICY_FAILURES = setOf(
        AskAiFailure.BookOff,
        AskAiFailure.NothingAllowed,
        AskAiFailure.Stale,
    )

    // BookOff means this book's text is not sent to the AI; say so instead
    // of the not-in-book line.
    fun unanswered(r: AskAiReply): String =
        if (r == AskAiReply.BookOff) "এই বইয়ের লেখা AI-তে পাঠানো বন্ধ আছে"
        else NOT_IN_BOOK

    /**
     * Stays false until choose runs, because choose is the only writer of EXPLAINED.
     */
    fun explained(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(EXPLAINED, false)

    // A stored choice wins (unless the mic was denied and is still not allowed);
    // without one, listening starts only when the mic is allowed.
    fun autoListen(context: Context, micAllowed: Boolean): Boolean {
        // Example: stored AUTO true, mic not allowed, DENIED false gives true; with nothing stored
        // and mic not allowed, it gives false.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return if (prefs.contains(AUTO))
            prefs.getBoolean(AUTO, false) && (micAllowed || !denied(context))
        else micAllowed
    }

    /**
     * Clearing DENIED here lets a later autoListen honour a true choice even while the mic is
     * still not allowed.
     */
    fun choose(context: Context, listen: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(EXPLAINED, true).putBoolean(AUTO, listen).putBoolean(DENIED, false).apply()
    }

    /**
     * EXPLAINED is left as it was, so the explain phase is not shown again.
     */
    fun markDenied(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(AUTO, false).putBoolean(DENIED, true).apply()
    }

    /**
     * Read only by autoListen; this is true from markDenied until the next choose.
     */
    private fun denied(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(DENIED, false)

    /**
     * 15 seconds, in milliseconds.
     */
    const val LISTEN_LIMIT_MS = 15_000L

    // The phase the sheet opens in.
    internal fun firstPhase(explained: Boolean, auto: Boolean): String =
        if (!explained) "explain" else if (auto) "listening" else "idle"

    /**
     * Runs of whitespace split the text, and blank pieces are dropped, so "" counts 0 and "  a  b
     * " counts 2.
     */
    fun words(text: String) = text.trim().split(Regex("\\s+")).count { it.isNotBlank() }

    // A thread with any non-error turn accepts one-word follow-ups.
    fun minWords(t: AskThread?): Int =
        if (t?.turns?.any { it.st != TurnState.Error } == true) 1 else MIN_WORDS
}
