/*
 * Turns values the callers have already formatted into Bengali display lines for the resource
 * screens. The fixed label lists are read by position, and each function is a string template that
 * inserts its arguments exactly as given. No function formats numbers, sizes or times itself, and
 * none checks its input, so an empty argument leaves a gap in the line. Only two functions change
 * their wording when an argument is empty.
 */
package com.ixdevia.student.spike.resources

/**
 * The resource surfaces' Bengali copy that carries values. Every value arrives already written
 * out ([ResourceText.n], [ResourceText.mb], [ResourceText.time]).
 */
object ResourceCopy {
    /** Labels of [ResReportKinds.VIDEO], in its order. */
    val REPORT_KINDS_VIDEO = listOf(
        "ভিডিও চলছে না",
        "তথ্যে ভুল আছে",
        "বইয়ের লাইনের সাথে মিলছে না",
        "সাবটাইটেলে ভুল",
        "অন্য কিছু",
    )

    /** Labels of [ResReportKinds.ANIM], in its order. */
    val REPORT_KINDS_ANIM = listOf(
        "ছবিতে ভুল",
        "লেখায় ভুল",
        "স্লাইডার ঠিক কাজ করছে না",
        "অন্য কিছু",
    )

    /** The scene page's two ways to use a simulation. */
    val SIM_MODES = listOf("নিজে খেলো", "চ্যালেঞ্জ")

    /** Labels of the video speeds, rung for rung with the player's speed ladder. */
    val VIDEO_SPEEDS = listOf("০.৭৫×", "১×", "১.২৫×", "১.৫×", "২×")

    fun animMeta(steps: String) = "অ্যানিমেশন · $steps ধাপ"
    fun bookRemoveNote(mb: String) = "বইয়ের সাথে নামানো ভিডিও ($mb) ফোন থেকে মুছে যাবে"
    fun chipAnim(steps: String) = "অ্যানিমেশন · $steps ধাপ"
    fun chipDone(kind: String) = "$kind · দেখা হয়েছে"
    fun chipLink(time: String) = "বাইরের ভিডিও · $time"
    /**
     * n and kinds are joined as given; e.g. n = "৩" and kinds = "ভিডিও" yields "৩ টি ভিডিও".
     */
    fun chipManyTitle(n: String, kinds: String) = "$n টি $kinds"
    fun chipSim(n: String) = "সিমুলেশন · $n টি চ্যালেঞ্জ"
    fun chipSimHtml(mb: String) = "সিমুলেশন · $mb"
    fun chipVideo(time: String) = "ভিডিও · $time"
    /**
     * pct is the bare number and the percent sign is added here, as it is in simHtmlDownloading,
     * videoDownloading and videobookDownloading.
     */
    fun chipVideoDownloading(pct: String) = "ভিডিও · নামছে $pct%"
    fun chipVideoOffline(time: String) = "ভিডিও · $time · নেট লাগবে"
    fun chipVideoOnPhone(time: String) = "ভিডিও · $time · ফোনে আছে"
    fun chipVideoResume(time: String) = "ভিডিও · $time থেকে চালাও"
    /**
     * hi and lo are the sizes for the higher and the lower quality, each already written with its
     * unit.
     */
    fun dlAllBody(n: String, hi: String, lo: String) = "$n টি ভিডিও · ভালো মানে $hi, কম মানে $lo"
    fun downloadsRowM(quality: String, mb: String) = "$quality · $mb"
    fun linkCredit(credit: String) = "সূত্র: $credit"
    fun mapBoardM(n: String) = "$n টি ভিডিও ও অ্যানিমেশন"
    fun mapMchapterM(total: String, done: String) = "$total টি · $done টি দেখা হয়েছে"
    fun markerAriaAnim(title: String, steps: String) = "অ্যানিমেশন: $title, $steps ধাপ"
    fun markerAriaFig(title: String) = "ছবি: $title"
    fun markerAriaMany(n: String) = "এখানে $n টি রিসোর্স"
    fun markerAriaNote(title: String) = "শিক্ষকের নোট: $title"
    fun markerAriaSim(title: String) = "সিমুলেশন: $title"
    /**
     * min and sec arrive as separate, already written parts of the duration, so the spoken line
     * names minutes and seconds in words.
     */
    fun markerAriaVideo(title: String, min: String, sec: String) = "ভিডিও: $title, $min মিনিট $sec সেকেন্ড"
    fun passageMore(n: String) = "আরও $n টি"
    fun passageTopicRowM(n: String, done: String) = "$n টি · $done টি দেখা হয়েছে"
    fun pickTitle(n: String) = "এখানে $n টি রিসোর্স"
    fun quoteLine(line: String) = "লাইন $line"
    /**
     * from and to are joined with an en dash; e.g. "৩" and "৫" give "লাইন ৩–৫".
     */
    fun quoteLines(from: String, to: String) = "লাইন $from–$to"
    /**
     * An empty lines gives the page alone; otherwise page and lines are joined with a middle dot,
     * e.g. page "১২" with lines "লাইন ৩" yields "পৃষ্ঠা ১২ · লাইন ৩".
     */
    fun quotePageLines(page: String, lines: String) = if (lines.isEmpty()) "পৃষ্ঠা $page" else "পৃষ্ঠা $page · $lines"
    fun readerMoreRowM(n: String, done: String) = "এই টপিকে $n টি · $done টি দেখা হয়েছে"
    fun readerMoreRowMCh(n: String, done: String) = "এই অধ্যায়ে $n টি · $done টি দেখা হয়েছে"
    fun reportNote(time: String) = "ভিডিওর $time সময়টি রিপোর্টের সাথে যাবে"
    fun resListFootDl(mb: String) = "সব ভিডিও ফোনে নামাও · $mb"
    fun resListRowM(lead: String, meta: String) = "$lead · $meta"
    fun resListSub(title: String, n: String, done: String) = "$title · $n টি · $done টি দেখা হয়েছে"
    fun reslibDlM(n: String, mb: String) = "$n টি ভিডিও ফোনে নামাও · $mb"
    fun settingsDownloadedM(n: String, mb: String) = "$n টি ফাইল · $mb"
    /**
     * k is the current challenge and n the total; e.g. "২" and "৫" give "চ্যালেঞ্জ ২ / ৫".
     */
    fun simEyebrow(k: String, n: String) = "চ্যালেঞ্জ $k / $n"
    fun simHtmlDl(mb: String) = "সিমুলেশন ফোনে নামাও · $mb"
    fun simHtmlDownloading(pct: String) = "নামছে $pct%"
    fun simHtmlMeta(credit: String) = "সিমুলেশন · $credit"
    fun simMeta(n: String) = "সিমুলেশন · $n টি চ্যালেঞ্জ"
    fun stripPartAnim(n: String) = "$n টি অ্যানিমেশন"
    fun stripPartNote(n: String) = "$n টি নোট ও ছবি"
    fun stripPartVideo(n: String) = "$n টি ভিডিও"
    fun stripSubDone(n: String) = "$n টি দেখা হয়েছে"
    /**
     * An empty kinds falls back to a generic line, so the prefix is never left with nothing after
     * it.
     */
    fun stripText(kinds: String) = if (kinds.isEmpty()) "এই টপিকে রিসোর্স" else "এই টপিকে $kinds"
    fun toastsDeleted(mb: String) = "মুছে ফেলা হয়েছে · $mb খালি হলো"
    fun toastsGone(n: String) = "মেয়াদ শেষ হওয়ায় $n টি ফাইল সরানো হয়েছে"
    fun videoBackpill(time: String) = "ভিডিওতে ফেরো · $time"
    fun videoCellM(mb: String) = "কম মানে প্রায় $mb ডেটা লাগবে"
    fun videoDlSizes(hi: String, lo: String) = "ভালো মান $hi · কম মান $lo"
    fun videoDownloading(pct: String) = "ফোনে নামছে · $pct%"
    fun videoNext(title: String, kind: String) = "এরপর: $title · $kind"
    fun videoPartAria(time: String, title: String) = "$time থেকে: $title"
    fun videoQuoteHead(page: String, lines: String) = "বইয়ে $page · $lines"
    fun videoQuoteHeadNow(page: String, lines: String) = "এখন বলছে · $page · $lines"
    fun videoResume(time: String) = "আগেরবার $time পর্যন্ত দেখেছিলে"
    fun videoStatusOnPhone(mb: String) = "ফোনে আছে · $mb"
    /**
     * now and total are both formatted times, joined with a slash.
     */
    fun videoTime(now: String, total: String) = "$now / $total"
    fun videobookAria(title: String, label: String) = "ভিডিওবুক: $title, $label"
    fun videobookDownload(mb: String) = "ভিডিওবুক ফোনে নামাও · $mb"
    fun videobookDownloading(pct: String) = "ভিডিওবুক নামছে · $pct%"
}
