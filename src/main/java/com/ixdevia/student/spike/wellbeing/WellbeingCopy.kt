/*
 * Holds the Bengali text of the wellbeing screens as constants and lists, plus one function that
 * chooses the call-button description from a helpline id.
 */
package com.ixdevia.student.spike.wellbeing

/**
 * The words the wellbeing screens put in front of the user: titles, facts and buttons.
 */
object WellbeingCopy {

    // --- shared ---------------------------------------------------------------------------------
    const val CALL = "কল করো"

    /**
     * Identical to what callDescription returns for the id "kaan-pete-roi"; any other id gets the
     * helpline name followed by -এ instead.
     */
    const val CALL_DESCRIPTION = "কান পেতে রই হেল্পলাইনে কল করো, নম্বরটা ডায়াল প্যাডে বসবে"

    /** Description of the call button for the given helpline. */
    fun callDescription(helplineId: String, name: String): String =
        if (helplineId == "kaan-pete-roi") "কান পেতে রই হেল্পলাইনে কল করো, নম্বরটা ডায়াল প্যাডে বসবে"
        else "$name-এ কল করো, নম্বরটা ডায়াল প্যাডে বসবে"

    const val CALL_EMERGENCY_DESCRIPTION = "৯৯৯-এ কল করো, নম্বরটা ডায়াল প্যাডে বসবে"
    const val DIAL_NOTE =
        "বোতাম চাপলে নম্বরটা শুধু ডায়াল প্যাডে বসবে — কল তুমি নিজে করবে।"
    /**
     * %1$s is a positional format placeholder, so the caller must fill it with the phone number,
     * for example through String.format; the backslash only stops Kotlin from reading $ as a
     * template.
     */
    const val NO_DIALER = "এই ফোনে ডায়াল করার অ্যাপ পাওয়া যায়নি। নম্বরটা লিখে রাখো: %1\$s"

    const val MORE_HELP = "আরও যেখানে কল করা যায়"
    const val CALL_RATE = "সাধারণ কল রেট প্রযোজ্য"

    const val BAR_TITLE = "কথা বলার জায়গা"

    const val TITLE = "মন খারাপ লাগছে? একা না।"
    const val BODY =
        "পড়ার চাপ, পরীক্ষার ভয় বা অন্য কিছু নিয়ে মন ভারী লাগলে কারও সাথে কথা বলা সাহায্য করে " +
        "— পরিবারের কেউ, বন্ধু, শিক্ষক, বা নিচের হেল্পলাইন।"

    const val CALM_TITLE = "এখনই একটু শান্ত হই"
    const val CALM_BODY =
        "এখন ফোন করা না গেলে এগুলো একটু করে দেখো — ইন্টারনেট লাগবে না।"
    /**
     * Three steps that need no connection, shown in list order.
     */
    val CALM_STEPS: List<String> = listOf(
        "ধীরে শ্বাস নাও ৪ গুনে, ছাড়ো ৬ গুনে — এভাবে এক মিনিট।",
        "চারপাশে ৫টি জিনিস দেখো, ৪টি শব্দ শোনো, ৩টি জিনিস ছুঁয়ে দেখো, ২টি গন্ধ খোঁজো, ১টি স্বাদ মনে করো।",
        "খুব খারাপ লাগলে বাসার কাউকে জাগানো ঠিক আছে — তারা তোমার পাশে থাকতে চাইবে।",
    )
    /**
     * Labels for the one-minute breathing exercise: a start button, alternating in and out cues, a
     * stop button and a finish message.
     */
    const val BREATHE_START = "এক মিনিট শ্বাসের অনুশীলন"
    const val BREATHE_IN = "শ্বাস নাও…"
    const val BREATHE_OUT = "ধীরে ছাড়ো…"
    const val BREATHE_STOP = "থামাও"
    const val BREATHE_DONE = "এক মিনিট হয়ে গেছে। চাইলে আরেকবার করো।"
    const val TIPS_TITLE = "ঘুম আর বিরতি"
    /**
     * Study-break and sleep tips shown under TIPS_TITLE, in this order.
     */
    val TIPS: List<String> = listOf(
        "টানা ৪৫ মিনিট পর ৫ মিনিট বিরতি",
        "ঘুমের আগে নতুন কঠিন টপিক না",
        "পরীক্ষার আগের রাতে পুরো ঘুম",
    )
}
