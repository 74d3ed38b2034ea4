package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.engine.Bucket
import com.ixdevia.student.spike.learn.engine.Calibration
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.CqSelfMarkV2
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamResult
import com.ixdevia.student.spike.learn.engine.ExamScore
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.NavTile
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.expr.NumberFormat
import com.ixdevia.student.spike.reminder.ReminderCopy
import com.ixdevia.student.spike.ui.bnDigits
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * পরীক্ষার পর্দার সব বাংলা লেখা এক জায়গায়। প্ল্যাটফর্ম-ফ্রি —
 * গণনা সময় নেয় পরামিতি হিসেবে, তাই ঘড়ি ছাড়াই পরীক্ষা করা যায়।
 */
object ExamText {

    const val SURE_PRAISE_MIN = 5
    const val CRITICAL_MS = 60_000L
    /**
     * 5 × 60_000 = 300_000 ms.
     */
    const val LOW_MS = 5 * 60_000L

    /** পূর্ণসংখ্যা বাংলা অঙ্কে। */
    fun n(v: Int): String = bnDigits(v.toString())

    // ── ঘড়ি ────────────────────────────────────────────────

    /** বাকি সময় — কোনোদিন ঋণাত্মক না। */
    fun remainingMs(endsAt: Long, clockNow: Long): Long =
        (endsAt - clockNow).coerceAtLeast(0)

    /** পরের টিকের বিরতি — পূর্ণ সেকেন্ডের সীমায় মেলাতে বাকির ভগ্নাংশ, নয়তো ১সে। */
    fun tickDelay(remainingMs: Long?): Long =
        if (remainingMs != null && remainingMs > 0 && remainingMs % 1_000L != 0L) remainingMs % 1_000L else 1_000L

    /** `mm:ss`, সেকেন্ড উপরের দিকে গোল (ceil): শেষ সেকেন্ডের আগে ঘড়ি শূন্য দেখাবে না। */
    fun clock(remainingMs: Long): String {
        // Round up to whole seconds, so 1 ms left shows 00:01 and 59_001 ms shows 01:00. The clock
        // reads 00:00 only once nothing is left.
        val totalSeconds = (remainingMs.coerceAtLeast(0) + 999) / 1_000
        // Locale.ROOT keeps the formatted digits ASCII, so bnDigits gets input it can convert.
        return bnDigits("%02d:%02d".format(Locale.ROOT, totalSeconds / 60, totalSeconds % 60))
    }

    /** ঘড়ির পাঠযোগ্য বিবরণী — clock()-এর মতো একই ceil হিসাব। */
    fun clockDescription(remainingMs: Long): String {
        // This must match clock() so the spoken time never differs from the digits on screen.
        val totalSeconds = (remainingMs.coerceAtLeast(0) + 999) / 1_000
        return "বাকি সম\u09df ${bnDigits((totalSeconds / 60).toString())} মিনিট ${bnDigits((totalSeconds % 60).toString())} সেকেন্ড"
    }

    /** সময়ের স্বর: <১মি. Critical, <৫মি. Low, অন্যথা Calm। */
    fun tone(remainingMs: Long): TimerTone = when {
        // The bounds are exclusive: exactly 60_000 ms is Low, not Critical. An expired exam (0 ms)
        // is Critical.
        remainingMs < CRITICAL_MS -> TimerTone.Critical
        remainingMs < LOW_MS -> TimerTone.Low
        else -> TimerTone.Calm
    }

    /** নেগেটিভ মার্কিংয়ের লেখা — শূন্য বা কম হলে নেই। */
    fun penalty(q: Double): String =
        if (q <= 0.0) "নেগেটিভ মার্কিং নেই" else "ভুলে −${num(q)}"

    // ── শিরোনাম / শব্দচয়ন ─────────────────────────────────

    fun formatTitle(f: ExamFormat): String = when (f) {
        ExamFormat.MCQ -> "MCQ মডেল টেস্ট"
        ExamFormat.WRITTEN -> "লিখিত মডেল টেস্ট"
        ExamFormat.CQ -> "সৃজনশীল (CQ) মডেল টেস্ট"
    }

    /** ছোট কাঠামোর নাম — ‘CQ’ যেখানে ‘সৃজনশীল’ লম্বা লাগে। */
    fun formatShort(f: ExamFormat): String = when (f) {
        ExamFormat.MCQ -> "MCQ মডেল টেস্ট"
        ExamFormat.WRITTEN -> "লিখিত মডেল টেস্ট"
        ExamFormat.CQ -> "CQ মডেল টেস্ট"
    }

    fun formatKind(f: ExamFormat): String = when (f) {
        ExamFormat.MCQ -> "MCQ"
        ExamFormat.WRITTEN -> "লিখিত"
        ExamFormat.CQ -> "CQ"
    }

    /** চালু শিরোনাম — ‘চলমান মডেল টেস্ট’ + ছকের ধরন। */
    fun runningTitle(f: ExamFormat): String = "চলমান মডেল টেস্ট · ${formatKind(f)}"

    // ── লাইভ স্টেট-লাইন ─────────────────────────────────────

    fun runningLine(endsAt: Long?, clockNow: Long): String = if (endsAt != null) {
        "${clock(remainingMs(endsAt, clockNow))} বাকি"
    } else {
        "সম\u09df ধরা নেই — পরে শেষ করতে পারবে"
    }

    /** দিনের ভাগ + ১২-ঘণ্টার সময়, মিনিট থাকলে মিনিটও। */
    fun clockTime(at: Long, zone: ZoneId): String {
        val t = Instant.ofEpochMilli(at).atZone(zone).toLocalTime()
        // Hours 0–3 and 20–23 both fall through to "রাত".
        val period = when (t.hour) {
            in 4..5 -> "ভোর"
            in 6..11 -> "সকাল"
            in 12..14 -> "দুপুর"
            in 15..17 -> "বিকেল"
            in 18..19 -> "সন্ধ্যা"
            else -> "রাত"
        }
        // Hours 0 and 12 become 12, and 13 becomes 1. The period word, not an AM/PM marker, tells
        // them apart.
        val h12 = t.hour % 12
        val hour = if (h12 == 0) 12 else h12
        // The minute part is left out on the hour, giving "সকাল ৯টা" rather than "৯টা ০ মিনিট".
        val minute = if (t.minute > 0) " ${n(t.minute)} মিনিট" else ""
        return "$period ${n(hour)}টা$minute"
    }

    // ── নেভিগেশন ──────────────────────────────────────────

    /** উত্তর নেই বা চিহ্নিত এমন কোনো টাইল আছে কি না — জমা দেওয়ার সতর্কতার জন্য। */
    fun hasOpen(tiles: List<NavTile>): Boolean = tiles.any { !it.answered || it.flagged }

    fun minutesText(m: Int): String = "${n(m)} মিনিট"

    // ── আত্ম-সত্য ছবি ──────────────────────────────────────

    /** শতাংশ — Calibration বাকেটটি দেখাতে দিলে, নয়তো null। */
    fun percentOf(b: Bucket): Int? =
        if (Calibration.showBucket(b)) Math.floor(100.0 * b.correct / b.n + 0.5).toInt() else null

    /** `%`-যুক্ত শতাংশ, বাংলা অঙ্কে। */
    fun percent(b: Bucket): String? = percentOf(b)?.let { "${n(it)}%" }

    fun sureBar(b: Bucket): String {
        val pct = percent(b)
        return if (pct != null) "নিশ্চিত বললে ঠিক হ\u09dfেছে: $pct (${n(b.n)}টির মধ্যে ${n(b.correct)}টি)"
        else "নিশ্চিত বললে ঠিক হ\u09dfেছে: আরও উত্তর লাগবে (${n(b.n)}টি হ\u09dfেছে)"
    }

    fun guessBar(b: Bucket): String {
        val pct = percent(b)
        return if (pct != null) "আন্দাজ বললে ঠিক হ\u09dfেছে: $pct (${n(b.n)}টির মধ্যে ${n(b.correct)}টি)"
        else "আন্দাজ বললে ঠিক হ\u09dfেছে: আরও উত্তর লাগবে (${n(b.n)}টি হ\u09dfেছে)"
    }

    // ── রেজাল্ট ───────────────────────────────────────────

    fun num(v: Double): String = NumberFormat.fmt(v, null, true)

    /** স্কোর — MCQ: প্রাপ্ত/মোট; লিখিত: ধাপ ঠিক/মোট; CQ: নিজে দেওয়া নম্বর/মোট। */
    fun scoreLine(s: ExamScore): String = when (s.format) {
        ExamFormat.MCQ -> "প্রাপ্ত নম্বর: ${num(s.raw)} / ${num(s.max)}"
        // The shown numerator counts follow-through steps as correct.
        ExamFormat.WRITTEN -> "ধাপ ঠিক: ${n(s.stepsCorrect + s.stepsFollowThrough)}/${num(s.max)} (আগের মান ধরে ঠিক: ${n(s.stepsFollowThrough)})"
        // With no self-mark, raw is used, truncated toward zero by toInt().
        ExamFormat.CQ -> "নিজে দেও\u09dfা নম্বর: ${n(s.selfMarked ?: s.raw.toInt())}/${num(s.max)}"
    }

    /** ভাঙন: ঠিক · ভুল (−পেনাল্টি) · বাদ। */
    fun breakdown(s: ExamScore, penalty: Double): String {
        // Round to two decimals so the float product prints cleanly: 3 wrong × 0.1 gives
        // 0.30000000000000004, which shows as 0.3.
        val lost = Math.round(s.incorrect * penalty * 100.0) / 100.0
        return "ঠিক ${n(s.correct)} (+${n(s.correct)}) · ভুল ${n(s.incorrect)} (−${num(lost)}) · বাদ ${n(s.skipped)}"
    }

    /** ইতিহাসের দিন — `YYYY-MM-DD` → দিন + মাসের নাম; অচেনা আকৃতি → বাংলা অঙ্ক, কাঁচা ASCII না। */
    fun dayLabel(day: String): String {
        // The text must split into exactly three parts on '-'. Otherwise the whole string is
        // returned in Bengali digits.
        val parts = day.split('-')
        if (parts.size != 3) return bnDigits(day)
        // Only the month is range-checked. The day part just has to parse as an integer, so "07"
        // becomes ৭.
        val month = parts[1].toIntOrNull()?.takeIf { it in 1..12 }
            ?: return bnDigits(day)
        val date = parts[2].toIntOrNull()?.let { n(it) }
            ?: return bnDigits(day)
        // month is 1..12 here, so the index is 0..11.
        return "$date ${ReminderCopy.MONTHS[month - 1]}"

    }

    /** ‘আজ’ / ‘গতকাল’, নয়তো দিনের লেবেল। */
    fun dayLabel(day: String, today: String): String {
        // A malformed day that makes daysBetween throw gives null and falls back to the plain
        // label. Future days (negative diff) also fall back.
        val diff = runCatching { StudyTime.daysBetween(day, today) }.getOrNull()
        return when (diff) {
            0L -> "আজ"
            1L -> "গতকাল"
            else -> dayLabel(day)
        }
    }

    // ── টাইপের হিসাব ───────────────────────────────────────

    /** টাইপের অবস্থা: পারি / চেনা / রিভিশন লাগবে / নতুন। */
    fun typeCount(c: Coverage): String {
        // Clamp verified to 0..started so pending is never negative. For example, started 3 and
        // repair 5 give verified 3 and pending 0.
        val verified = c.repair.coerceIn(0, c.started.coerceAtLeast(0))
        val pending = (c.started - verified).coerceAtLeast(0)
        return when {
            c.total <= 0 -> "এখনো কোনো টাইপ নেই"
            // A single type gets one word, checked in priority order: closed, then verified, then
            // pending.
            c.total == 1 -> "১টি টাইপ · ${when {
                c.closed >= 1 -> "পারি"
                verified > 0 -> "রিভিশন লাগবে"
                pending > 0 -> "চেনা"
                else -> "নতুন"
            }}"
            c.closed >= c.total -> "সব ${n(c.total)}টি টাইপ পারি"
            pending <= 0 && verified <= 0 && c.closed <= 0 -> "${n(c.total)}টি টাইপ · সব নতুন"
            else -> buildList {
                if (c.closed > 0) add("${n(c.closed)}টি পারি")
                if (pending > 0) add("${n(pending)}টি চেনা")
                if (verified > 0) add("${n(verified)}টিতে রিভিশন লাগবে")
            }.joinToString(" · ").let { "${n(c.total)} টাইপের $it" }
        }
    }

    fun readinessLine(c: Coverage): String = "টপিক বোর্ড: ${typeCount(c)}"

    /**
     * "revealed" counts as skipped. Any unknown outcome reads "এখনো না".
     */
    fun outcomeLabel(outcome: String): String = when (outcome) {
        "correct" -> "ঠিক"
        "skipped", "revealed" -> "বাদ"
        "unit_wrong", "unit_missing" -> "একক ভুল"
        else -> "এখনো না"
    }

    // ── সৃজনশীল অংশ ──────────────────────────────────────

    fun cqPartLabel(p: CqPartScore): String = when (p.verdict) {
        CqVerdict.FULL -> "ঠিক"
        CqVerdict.PARTIAL -> "কিছুটা মিলেছে"
        CqVerdict.NONE -> "এখনো না"
    }

    fun cqPartMarks(p: CqPartScore): String =
        "${n(p.marks)}/${n(p.max)} নম্বর"

    // ── রিভিউ ─────────────────────────────────────────────

    /** CQ-তে নিজে দেওয়া নম্বর থাকলে তা দিয়ে, নয়তো ফলাফল দিয়ে সারির রায়। */
    fun reviewVerdict(outcome: String, cq: Boolean, score: CqPartScore?): ReviewVerdict = when {
        // A self-marked CQ part overrides the recorded outcome.
        cq && score != null -> {
            val look = when (score.verdict) {
                CqVerdict.FULL -> ReviewLook.RIGHT
                CqVerdict.PARTIAL -> ReviewLook.PARTIAL
                CqVerdict.NONE -> ReviewLook.MISS
            }
            ReviewVerdict(look, cqPartLabel(score), cqPartMarks(score))
        }
        // CQ without a self-mark is never SKIPPED: a skipped part shows as MISS.
        cq -> if (outcome == "correct")
            ReviewVerdict(ReviewLook.RIGHT, "ঠিক", null)
        else
            ReviewVerdict(ReviewLook.MISS, "এখনো না", null)
        outcome == "correct" ->
            ReviewVerdict(ReviewLook.RIGHT, outcomeLabel(outcome), null)
        // Reached only for outcomes other than "correct", so a correct answer never shows as
        // skipped.
        isSkip(outcome) ->
            ReviewVerdict(ReviewLook.SKIPPED, outcomeLabel(outcome), null)
        else ->
            ReviewVerdict(ReviewLook.MISS, outcomeLabel(outcome), null)
    }

    // এই পরীক্ষার CqSelfMarkV2 ঘটনা থেকে অংশ → নম্বর; একই অংশে পরেরটি আগেরটিকে ছাপিয়ে যায়।
    fun bookCqPartScores(events: List<LearningEvent>, examId: String): Map<String, CqPartScore> =
        events.filterIsInstance<CqSelfMarkV2>()
            .filter { it.examId == examId }
            .associate { it.part to CqPartScore(it.marks, it.max) }

    // ── ভুল তালিকা ────────────────────────────────────────

    /** `skipped` ও `revealed` দুটোই বাদ হিসেবে গোনা। */
    fun isSkip(outcome: String): Boolean = outcome == "skipped" || outcome == "revealed"

    /** নিশ্চিত চিহ্নিত এবং বাদ নয় এমন উত্তরের সংখ্যা। */
    fun sureCount(r: ExamResult): Int =
        r.items.count { it.confidence == Confidence.SURE && !isSkip(it.outcome) }

    /**
     * নম্বরের লাইনের নিচে এক নোট: CQ-তে নেই; নিশ্চিত হয়ে ভুল থাকলে সতর্কতা,
     * নয়তো অন্তত SURE_PRAISE_MIN-টি নিশ্চিত উত্তরে প্রশংসা।
     */
    fun sureNote(r: ExamResult): ResultNote? = when {
        // CQ gets no note, even when sureWrong > 0.
        r.format == ExamFormat.CQ -> null
        // The warning wins over praise whenever any sure answer was wrong.
        r.sureWrong > 0 -> ResultNote(
            "নিশ্চিত হ\u09dfে ভুল: ${n(r.sureWrong)}টি — এগুলো আলাদা করে মনে রাখো।",
            NoteTone.Amber,
        )
        // Skipped and revealed items do not count toward the praise threshold.
        sureCount(r) >= SURE_PRAISE_MIN -> ResultNote(
            "নিশ্চিত হ\u09dfে কোনো ভুল হ\u09dfনি — যা নিশ্চিত বলেছ, তা সত্যিই মিলেছে।",
            NoteTone.Emerald,
        )
        else -> null
    }

    /** MCQ স্কোর শূন্যের নিচে কি না। */
    fun belowZero(r: ExamResult): Boolean = r.format == ExamFormat.MCQ && r.score.raw < 0

    /** জমা দেওয়ার আগের সতর্কবার্তা। */
    fun submitNote(left: Int): String =
        (if (left > 0) "${n(left)}টি প্রশ্নের উত্তর দেও\u09dfা হ\u09dfনি। " else "") + "জমা দিলে আর বদলানো যাবে না।"

    /** ঠিক করার তালিকার সব দলের মোট ভুল। */
    fun fixWrongCount(r: ExamResult): Int = r.fixList.sumOf { it.count }

    fun fixStartLabel(wrong: Int): String = "${n(wrong)}টি ভুল ঠিক করো"

    // ── মিটার ─────────────────────────────────────────────

    /** মিটারের ভগ্নাংশ ০–১: MCQ raw · লিখিত stepsCorrect+stepsFollowThrough · CQ selfMarked ?: raw, মোটের ভাগে। */
    fun meterFraction(r: ExamResult): Float {
        // Treat a max of zero or below as 1.0 to avoid dividing by zero.
        val max = r.score.max.takeIf { it > 0 } ?: 1.0
        val value = when (r.format) {
            ExamFormat.MCQ -> r.score.raw
            ExamFormat.WRITTEN -> (r.score.stepsCorrect + r.score.stepsFollowThrough).toDouble()
            ExamFormat.CQ -> (r.score.selfMarked ?: r.score.raw.toInt()).toDouble()
        }
        // Clamped to 0..1: raw 7.5 of 10 gives 0.75, and a negative MCQ raw gives 0.
        return (value / max).coerceIn(0.0, 1.0).toFloat()
    }
}
