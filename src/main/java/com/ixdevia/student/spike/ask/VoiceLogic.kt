package com.ixdevia.student.spike.ask

import android.speech.SpeechRecognizer
import kotlin.ranges.coerceIn

/** Pure, JVM-testable decisions for voice input — the Android mic glue is `rememberVoiceInput`. */
object VoiceLogic {
    /** The dictation locale. */
    const val LANGUAGE = "bn-BD"

    /** Map a platform `SpeechRecognizer` error code to a Bangla-messaged fallback for [VoiceState.Failed]. */
    fun problem(error: Int): VoiceProblem =
        when (error) {
            // All three codes share the Network message.
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_SERVER,
            -> VoiceProblem.Network
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> VoiceProblem.Denied
            // These codes, and any code not listed, fall back to NoSpeech.
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            SpeechRecognizer.ERROR_NO_MATCH,
            -> VoiceProblem.NoSpeech
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
            -> VoiceProblem.Unavailable
            else -> VoiceProblem.NoSpeech
        }

    fun message(p: VoiceProblem): String =
        when (p) {
            VoiceProblem.NoSpeech -> "শুনতে পাইনি"
            VoiceProblem.Unavailable -> "বাংলা ভ\u09dfেস নেই — লিখে দাও"
            VoiceProblem.Network -> "ইন্টারনেট নেই — লিখে দাও"
            VoiceProblem.Denied -> "মাইকের অনুমতি নেই — লিখে দাও"
        }

    /**
     * RMS sound level → a 0f..1f mic-activity fraction. Maps -2 dB … 10 dB onto 0..1 and
     * clamps so out-of-range values never overdrive the visual.
     */
    fun level(rmsDb: Float): Float = ((rmsDb + 2f) / 12f).coerceIn(0f, 1f)

    /** The first non-blank recognition result, cleaned via [AskLogic.clean] and capped at 200 chars;
     *  `null` if nothing usable. */
    fun best(results: List<String>?): String? {
        // Skips every blank entry, not just a leading one. A null or all-blank list yields null.
        val first = results?.firstOrNull { it.isNotBlank() } ?: return null
        // Checked again after cleaning and the 200-character cap, so text that cleans to nothing
        // also yields null.
        return AskLogic.clean(first).take(200).takeIf { it.isNotEmpty() }
    }
}
