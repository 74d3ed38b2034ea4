/*
 * Holds compile-time constant strings: two for the wellbeing prompt and four for voice-input
 * failure states.
 */
package com.ixdevia.student.spike.ask

/** Fixed Bengali copy shown by the Ask UI. */
object AskCopy {
    /**
     * The text points to helplines below it, so it should be shown above them.
     */
    const val AI_WELLBEING_BODY = "কারও সাথে কথা বললে সাহায্য হয় — পরিবারের কেউ, বন্ধু, শিক্ষক বা নিচের হেল্পলাইন।"
    const val AI_WELLBEING_OPEN = "কথা বলার জায়গা খোলো"
    const val VOICE_DENIED = "মাইকের অনুমতি নেই — লিখে দাও"
    const val VOICE_NETWORK = "ইন্টারনেট নেই — লিখে দাও"
    const val VOICE_NO_SPEECH = "শুনতে পাইনি"
    const val VOICE_UNAVAILABLE = "বাংলা ভয়েস নেই — লিখে দাও"
}
