package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.text.bnDigits
import java.util.Locale

/** Bengali wording for the resources screens: clock times, sizes, counts, row and strip lines. */
object ResourceText {

    /** A length in seconds as a clock — `0:40`, `11:45`, `1:03:07`. Hours appear only once there
     *  are any; a negative length reads as zero. Digits are Bengali. */
    fun time(sec: Int): String {
        // A negative length is clamped to zero, so -5 reads as 0:00 rather than showing a minus
        // sign.
        val s = sec.coerceAtLeast(0)
        // For example, 3787 s gives h=1, m=3, r=7, which reads 1:03:07, and 40 s reads 0:40.
        val h = s / 3600
        val m = s % 3600 / 60
        val r = s % 60
        // Formatting with Locale.ROOT keeps the digits ASCII before bnDigits runs.
        return bnDigits(if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, r) else "%d:%02d".format(Locale.ROOT, m, r))
    }

    /** The size label for `bytes`, in MB: below a tenth it reads `0.1`, under 10 it keeps one
     *  decimal (a trailing `.0` dropped), above that it is rounded to a whole number.
     *
     *  The number is formatted with the root locale, so the decimal point does not follow the
     *  device's locale, and only then given Bengali digits. */
    fun mb(bytes: Long): String {
        // Megabytes here are decimal (10^6 bytes), not 2^20.
        val mb = bytes / 1_000_000.0
        val num = when {
            mb < 0.1 -> "0.1"                                  // "below a tenth" — never a bare "0.0"
            // For example, 2,340,000 bytes reads 2.3 and 2,000,000 reads 2. 9,960,000 bytes
            // formats to 10.0, which is trimmed to 10.
            mb < 10.0 -> String.format(Locale.ROOT, "%.1f", mb).removeSuffix(".0")
            else -> Math.round(mb).toString()
        }
        return "${bnDigits(num)} MB"
    }

    fun n(n: Int): String = bnDigits(n.toString())

    /** The word for a resource's kind; a linked video reads as a video. */
    fun kind(r: Res): String = when (r.presentAs) {
        // LINK shares the video word.
        ResKind.VIDEO, ResKind.LINK -> "ভিডিও"
        ResKind.ANIMATION -> "অ্যানিমেশন"
        ResKind.SIMULATION -> "সিমুলেশন"
        ResKind.NOTE -> "নোট"
        ResKind.DIAGRAM -> "ছবি"
    }

    /** Icon id for a list row; a locked row shows a padlock. */
    fun icon(r: Res, locked: Boolean = false): String = when {
        locked -> "lock"
        // The kind is checked as well as presentAs, so a link resource gets the link icon whatever
        // it presents as. A locked row still shows the padlock first.
        r.kind == ResKind.LINK || r.presentAs == ResKind.LINK -> "link"
        r.presentAs == ResKind.VIDEO -> "video"
        r.presentAs == ResKind.ANIMATION -> "anim"
        r.presentAs == ResKind.SIMULATION -> "sim"
        r.presentAs == ResKind.NOTE -> "note"
        else -> "fig"
    }

    /** The list row's second line. A locked row says when it opens, a link its length or that it
     *  was opened, a done row that it is done. For a video a download percentage wins over
     *  everything else. */
    fun meta(r: Res, st: ResState, p: ResProgress?, locked: Boolean, onPhone: Boolean, dl: DlState?, net: Net): String = when {
        locked -> "সমাধানের ভিডিও · উত্তর দেখার পর খুলবে"
        // Links are handled before the DONE check, so a done link reads as opened, never as done.
        r.kind == ResKind.LINK -> if (st == ResState.OPENED || st == ResState.DONE)
            "\u09ac\u09be\u0987\u09b0\u09c7\u09b0 \u09ad\u09bf\u09a1\u09bf\u0993 \u00b7 \u0996\u09cb\u09b2\u09be \u09b9\u09df\u09c7\u099b\u09c7"
        else run {
            val link = r.payload as? ResPayload.Link
            // A link with no known length gets the fixed line instead of a clock.
            link?.durationSec?.let { ResourceCopy.chipLink(time(it)) } ?: "বাইরের ভিডিও · YouTube-এ খুলবে"
        }
        st == ResState.DONE -> ResourceCopy.chipDone(kind(r))
        else -> when (val payload = r.payload) {
            is ResPayload.Video -> {
                val len = time(payload.durationSec)
                when {
                    // The order of these checks sets priority: download percentage, then resume
                    // position (only when pos > 0), then on-phone, then offline, then plain
                    // length.
                    dl is DlState.Running -> ResourceCopy.chipVideoDownloading(n(dl.pct))
                    st == ResState.PARTIAL && p != null && p.pos > 0 ->
                        ResourceCopy.chipVideoResume(time(p.pos))
                    onPhone -> ResourceCopy.chipVideoOnPhone(len)
                    net == Net.OFF -> ResourceCopy.chipVideoOffline(len)
                    else -> ResourceCopy.chipVideo(len)
                }.let { if (r.presentAs == ResKind.ANIMATION)
                    // An animation shipped as a video is still called an animation.
                    it.replaceFirst("ভিডিও", "অ্যানিমেশন") else it }
            }
            is ResPayload.Scene -> {
                // A simulation scene counts its challenges, and any other scene counts its steps.
                val task = r.kind == ResKind.SIMULATION
                if (task) ResourceCopy.chipSim(n(payload.challenges.size))
                else ResourceCopy.chipAnim(n(payload.steps))
            }
            is ResPayload.HtmlSim -> if (onPhone) "সিমুলেশন"
                else ResourceCopy.chipSimHtml(mb(payload.bytes))
            is ResPayload.Note ->
                "\u09b6\u09bf\u0995\u09cd\u09b7\u0995\u09c7\u09b0 \u09a8\u09cb\u099f \u00b7 \u09e7 \u09ae\u09bf\u09a8\u09bf\u099f\u09c7 \u09aa\u09dc\u09be"
            is ResPayload.Diagram -> "\u099b\u09ac\u09bf \u00b7 \u09ac\u09dc \u0995\u09b0\u09c7 \u09a6\u09c7\u0996\u09cb"
            // LINK rows returned above (kind == LINK) — the compiler does not see that, so name it.
            is ResPayload.Link -> "বাইরের ভিডিও · YouTube-এ খুলবে"
        }
    }

    /** The row's spoken label; a done row gets a closing "seen" phrase. */
    fun aria(r: Res, done: Boolean, locked: Boolean): String = when {
        locked -> "সমাধানের ভিডিও, উত্তর দেখার পর খুলবে"
        else -> {
            // The length is split into minutes and seconds, so 125 s gives 2 and 5.
            val base = when (val payload = r.payload) {
                is ResPayload.Video -> ResourceCopy.markerAriaVideo(
                    r.title, n(payload.durationSec / 60), n(payload.durationSec % 60))
                // A link without a known length reads as zero minutes and seconds.
                is ResPayload.Link -> ResourceCopy.markerAriaVideo(
                    r.title, n((payload.durationSec ?: 0) / 60), n((payload.durationSec ?: 0) % 60))
                is ResPayload.Scene ->
                    if (r.kind == ResKind.SIMULATION) ResourceCopy.markerAriaSim(r.title)
                    else ResourceCopy.markerAriaAnim(r.title, n(payload.steps))
                is ResPayload.HtmlSim ->
                    ResourceCopy.markerAriaSim(r.title)
                is ResPayload.Note -> ResourceCopy.markerAriaNote(r.title)
                is ResPayload.Diagram -> ResourceCopy.markerAriaFig(r.title)
            }
            if (done) base + ", \u09a6\u09c7\u0996\u09be \u09b9\u09df\u09c7\u099b\u09c7" else base
        }
    }

    /** Title for several resources at once: their count and their distinct kind words, joined by
     *  commas with `ও` before the last. */
    fun manyTitle(list: List<Res>): String {
        val kinds = list.map { kind(it) }.distinct()
        // For example, kinds [A, B, C] join as "A, B ও C", and a single kind stands alone. An
        // empty list joins to an empty string with a count of 0.
        val joined = if (kinds.size <= 1) kinds.joinToString("")
        else kinds.dropLast(1).joinToString(", ") + " ও " + kinds.last()
        return ResourceCopy.chipManyTitle(n(list.size), joined)
    }

    /** The topic-strip line: counts of videos (links included), of animations and simulations, and
     *  of notes and diagrams, leaving out the ones that are zero. */
    fun stripText(list: List<Res>): String {
        val videos = list.count { it.presentAs == ResKind.VIDEO || it.kind == ResKind.LINK }
        val sims = list.count { it.presentAs == ResKind.ANIMATION || it.presentAs == ResKind.SIMULATION }
        val notes = list.count { it.presentAs == ResKind.NOTE || it.presentAs == ResKind.DIAGRAM }
        // Zero counts are dropped. When all three are zero, stripText receives an empty string.
        val kinds = listOfNotNull(
            videos.takeIf { it > 0 }?.let { ResourceCopy.stripPartVideo(n(it)) },
            sims.takeIf { it > 0 }?.let { ResourceCopy.stripPartAnim(n(it)) },
            notes.takeIf { it > 0 }?.let { ResourceCopy.stripPartNote(n(it)) },
        ).joinToString(" · ")
        return ResourceCopy.stripText(kinds)
    }

    /** The credit line. A scene shows its own Bengali credit or else a fixed pilot line, a link its
     *  source's credit, anything else both credits joined (null when there are none). */
    fun credit(r: Res): String? = when {
        // A blank Bengali credit falls back to the fixed line. Only scenes filter out blank
        // credits.
        r.payload is ResPayload.Scene -> r.creditBn?.takeIf { it.isNotBlank() }
            ?: "অ্যানিমেশন: Northwind · পাইলট, শিক্ষকের যাচাই বাকি"
        // A link prefers the Bengali credit, then the English one, then an empty string.
        r.kind == ResKind.LINK -> ResourceCopy.linkCredit(r.creditBn ?: r.creditEn.orEmpty())
        else -> listOfNotNull(r.creditBn, r.creditEn).joinToString(" · ").takeIf { it.isNotEmpty() }
    }
}
