package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.text.bnCanon

/** Detects patterns associated with mental-health difficulty or self-harm in free text. */
object AskCareCheck {

    /** Phrases signalling suicidal thoughts or self-harm. */
    private val URGENT = terms(
        "মরে যেতে", "মরে যাব", "মরতে চাই", "আত্মহত্যা", "সুইসাইড",
        "বাঁচতে ইচ্ছে করে না", "বাঁচতে ইচ্ছা করে না", "বাচতে ইচ্ছে করে না", "বাচতে ইচ্ছা করে না",
        "বেঁচে থেকে লাভ নেই", "বেঁচে থেকে কী লাভ", "বেঁচে থেকে কি লাভ",
        "নিজেকে শেষ", "নিজের ক্ষতি", "নিজেকে মেরে",
        "আর বাঁচতে চাই না", "বাঁচতে চাই না", "বাচতে চাই না",
        "মরতে ইচ্ছে", "মরতে ইচ্ছা",
        "বাঁচতে ইচ্ছে নেই", "বাঁচতে ইচ্ছা নেই",
        "বাঁচার ইচ্ছে নেই", "বাঁচার ইচ্ছা নেই",
        "বাচার ইচ্ছে নেই",
        "বাচতে ইচ্ছে নেই",
        "ঘুমের ওষুধ খেয়ে",
        "গলায় দড়ি",
        "ছাদ থেকে লাফ দেব",
        "ছাদ থেকে লাফ দিব",
        "ছাদ থেকে লাফ দিতে ইচ্ছে",
        "ছাদ থেকে লাফিয়ে পড়ব",
        "suicide", "kill myself", "end my life", "want to die", "wanna die",
        "self harm", "selfharm", "hurt myself", "more jete", "more jabo",
        "morte chai", "atmohotta", "attohotta", "atmohatya", "bachte iccha kore na",
        "bachte icche kore na", "bachte ichcha kore na", "beche theke labh nei",
        "nijeke shesh", "nijer khoti", "marte icche", "morte icche",
        "marte ichcha", "morte ichcha", "bachar icche nei", "bachte icche nei",
        "ghumer oshudh kheye", "golay dori",
    )

    /** Named pressure and failure worry (not urgent). */
    private val MILD = terms(
        "আর পারছি না", "খুব কষ্ট", "ভয় লাগছে", "ভয় করছে",
        "ফেল করব", "ফেল করে যাব", "কিছুই পারি না", "কিছুই পারছি না",
        "মাথা কাজ করছে না", "কান্না পাচ্ছে", "হতাশ লাগছে", "একা লাগছে",
        "ar parchi na", "ar parchina", "fail korbo", "fail kore jabo",
        "khub koshto", "bhoy lagche", "voy lagche", "kanna pacche",
        "kichui pari na", "matha kaj korche na",
    )

    /** The three-value level of a text. */
    enum class Level { None, Mild, Urgent }

    /** Classify a line as having no concern, mild concern, or urgent concern. */
    fun level(text: String): Level {
        // Blank text forms to an empty string, which contains no term, so it gets None.
        val form = form(text)
        // This spaceless copy lets multi-word terms match when typed without gaps: "wantto die"
        // packs to "wanttodie", as "want to die" does.
        val packed = form.replace(" ", "")
        return when {
            // Urgent is tested first, so text hitting both lists is Urgent. Single-word terms skip
            // the packed check, so "atmo hotta" does not match "atmohotta".
            URGENT.any { it in form || (it.contains(' ') && it.replace(" ", "") in packed) } -> Level.Urgent
            MILD.any { it in form || (it.contains(' ') && it.replace(" ", "") in packed) } -> Level.Mild
            else -> Level.None
        }
    }

    /** A stored wellbeing reply when caution is warranted, else null. */
    fun reply(text: String): StoredReply? = when (level(text)) {
        Level.Urgent -> StoredReply(ReplyKind.Wellbeing, care = "urgent")
        Level.Mild -> StoredReply(ReplyKind.Wellbeing, care = "mild")
        Level.None -> null
    }

    /** Matching-only form: Bengali canon + lowercase, with ZWNJ/ZWJ dropped, dashes/underscores turned into spaces and whitespace collapsed. */
    private fun form(text: String): String {
        val sb = StringBuilder(text.length)
        for (c in bnCanon(text).lowercase()) {
            // Joiners are dropped so a word typed with or without ZWNJ/ZWJ gives the same form.
            if (c == '\u200C' || c == '\u200D') continue
            // U+2010 to U+2014 covers hyphens and en/em dashes, so "self-harm" and "self—harm"
            // both become "self harm".
            sb.append(if (c == '-' || c == '_' || c in '\u2010'..'\u2014') ' ' else c)
        }
        return sb.toString().trim().replace(Regex("\\s+"), " ")
    }

    /**
     * Terms go through the same form as input, so both sides share case, canon and spacing.
     */
    private fun terms(vararg t: String): List<String> = t.map { form(it) }
}
