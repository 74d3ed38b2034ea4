package com.ixdevia.student.spike.wellbeing

import com.ixdevia.student.spike.learn.text.BnTime
import java.time.Instant
import java.time.ZoneId

/**
 * The helpline facts shown on the wellbeing screens, and the open/closed rule for
 * Kaan Pete Roi, read in Dhaka time.
 */
object Helplines {

    /** Date the helpline facts were last checked. */
    const val VERIFIED_ON = "2026-09-26"

    const val FOOTNOTE =
        "তথ্য যাচাই: সেপ্টেম্বর ২০২৬। নম্বর বদলাতে পারে — kaanpeteroi.org-এ মিলিয়ে নিও।"

    val ZONE: ZoneId = ZoneId.of("Asia/Dhaka")

    /** National emergency line. */
    const val EMERGENCY_TITLE = "জরুরি বিপদে: ৯৯৯"
    const val EMERGENCY_DESCRIPTION = "জাতীয় জরুরি সেবা; বিনামূল্যে"
    const val EMERGENCY_DIAL_URI = "tel:999"

    /**
     * KPR_OPEN_MINUTE and KPR_CLOSE_MINUTE are const, so their values are inlined here even though
     * they are declared below.
     */
    val KAAN_PETE_ROI = Helpline(
        name = "কান পেতে রই (Kaan Pete Roi)",
        description = "মানসিক সহায়তা ও আত্মহত্যা প্রতিরোধ হেল্পলাইন",
        phoneLine = "ফোন: +880 9612-119911",
        hoursLine = "সময়: প্রতিদিন ${at(KPR_OPEN_MINUTE)} " +
            "থেকে ${at(KPR_CLOSE_MINUTE)}",
        dialUri = "tel:+8809612119911",
        openFromMinute = KPR_OPEN_MINUTE,
        openUntilMinute = KPR_CLOSE_MINUTE,
    )

    /** Minutes past midnight, Dhaka time: the line is open from 15:00 until 03:00. */
    const val KPR_OPEN_MINUTE = 15 * 60
    /**
     * Closing earlier than opening makes openAt take the past-midnight branch.
     */
    const val KPR_CLOSE_MINUTE = 3 * 60

    /** Text of the open/closed status chip. */
    const val STATUS_OPEN = "এখন খোলা"
    /**
     * Not const, because it calls at().
     */
    val STATUS_CLOSED = "এখন বন্ধ — খুলবে ${at(KPR_OPEN_MINUTE)}য়; জরুরি হলে ৯৯৯"

    /** Minutes past midnight as a Bengali time phrase. */
    private fun at(minute: Int): String = BnTime.phrase(minute / 60, minute % 60)

    fun status(now: Long): HelplineStatus {
        val open = openAt(dhakaMinute(now))
        return HelplineStatus(open, if (open) STATUS_OPEN else STATUS_CLOSED)
    }

    /** Open hours that end before they start run past midnight. */
    fun openAt(minute: Int, helpline: Helpline = KAAN_PETE_ROI): Boolean =
        if (helpline.openFromMinute <= helpline.openUntilMinute) {
            // The closing minute is excluded, and equal bounds give an empty range, so the line is
            // never open.
            minute in helpline.openFromMinute until helpline.openUntilMinute
        } else {
            // With 900 and 180: 23:30 (1410) and 02:59 (179) are open, but 03:00 (180) and 10:00
            // (600) are not.
            minute >= helpline.openFromMinute || minute < helpline.openUntilMinute
        }

    fun dhakaMinute(now: Long): Int {
        val t = Instant.ofEpochMilli(now).atZone(ZONE).toLocalTime()
        // Seconds are dropped, so the result is always 0..1439.
        return t.hour * 60 + t.minute
    }

    /**
     * Keeps the number after the `": "` label from breaking across lines: its spaces and
     * hyphens become non-breaking ones, while the label itself may still wrap.
     */
    fun displayPhone(line: String): String {
        // Only the first ": " splits the line; without one, the whole line is kept unbroken.
        val word = line.indexOf(": ")
        if (word < 0) return noBreak(line)
        val label = line.substring(0, word + 2)
        return label + noBreak(line.substring(word + 2))
    }

    /**
     * U+00A0 is a no-break space and U+2011 a non-breaking hyphen.
     */
    fun noBreak(s: String): String = s.replace(' ', '\u00a0').replace('-', '\u2011')
}
