package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.book.PrintedCopy
import com.ixdevia.student.spike.learn.engine.BoardSnapshot
import com.ixdevia.student.spike.learn.engine.BossPartUi
import com.ixdevia.student.spike.learn.engine.CELEBRATED
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.EngineCopy
import com.ixdevia.student.spike.learn.engine.FeedbackAction
import com.ixdevia.student.spike.learn.engine.FeedbackTone
import com.ixdevia.student.spike.learn.engine.IntroKind
import com.ixdevia.student.spike.learn.engine.ItemHeader
import com.ixdevia.student.spike.learn.engine.MilestoneKind
import com.ixdevia.student.spike.learn.engine.SelfCheckStage
import com.ixdevia.student.spike.learn.engine.SessionProgress
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.ConfidenceChoice
import org.json.JSONObject

/** At or above this `fontScale` the user asked the system for bigger type. */
internal const val LARGE_FONT_SCALE = 1.5f

/**
 * The label over a session: a scout round's topic, else the header's mode, else the
 * intro's kind, else the request's default mode.
 */
internal fun modeLabelOf(header: ItemHeader?, view: SessionView?, request: SessionRequest?): String {
    // A scout intro wins over any header label; a blank topic falls back to the scout round label.
    val intro = view as? SessionView.Intro
    intro?.takeIf { it.kind == IntroKind.Scout }?.let { return it.topicTitle.ifBlank { "যাচাই রাউন্ড" } }
    return header?.modeLabel?.takeIf { it.isNotBlank() }
        ?: when (intro?.kind) {
            IntroKind.Scout -> "যাচাই রাউন্ড"
            IntroKind.Boss -> "বস চ্যালেঞ্জ"
            null -> null
        }
        ?: SessionController.defaultMode(request)
}

/** Boss and mission runs stand on their own; everything else continues the plan. */
internal fun bossFollowUpOf(request: SessionRequest?): BossFollowUp =
    if (request is SessionRequest.Boss || request is SessionRequest.Mission) {
        BossFollowUp.Standalone
    } else {
        BossFollowUp.InPlan
    }

/**
 * The progress bar over the session. [floor] keeps the fill from moving backwards.
 */
internal fun barOf(
    view: SessionView?,
    header: ItemHeader?,
    progress: SessionProgress?,
    bookMode: Boolean,
    floor: Float = 0f,
): SessionBar {
    // Progress is preferred over the header for the done count, but planned and inserted take the
    // larger of the two, so neither source can shrink the bar.
    val done = progress?.done ?: header?.done ?: 0
    val planned = maxOf(progress?.planned ?: 0, header?.planned ?: 0)
    val inserted = maxOf(progress?.inserted ?: 0, header?.inserted ?: 0)
    if (view is SessionView.Summary) {
        // A summary fills the bar only when something was answered and a plan exists; otherwise
        // the bar is hidden.
        return if (summaryScoreOf(view) != null && planned > 0) {
            SessionBar(planned, planned, 1f, inserted, true)
        } else {
            SessionBar.Empty
        }
    }
    if (planned <= 0) return SessionBar.Empty

    // One-based and clamped: done = 5 with planned = 5 still shows item 5, not 6.
    val current = (done + 1).coerceIn(1, planned)
    // How far into the current item the learner is: a boss self-check fills in halves per part.
    val within = when {
        view is SessionView.Feedback -> 1f
        // bossParts was checked non-null and positive here, which the `!!` below relies on. With 3
        // parts, part 2 unrevealed gives (1 + 0) / 6 ≈ 0.17 and revealed gives (1 + 3) / 6 ≈ 0.67.
        view is SessionView.SelfCheck && view.bossPart != null && (view.bossParts ?: 0) > 0 -> {
            val parts = view.bossParts!!
            ((view.bossPart - 1).coerceIn(0, parts) +
                (if (view.stage == SelfCheckStage.Revealed) parts else 0)).toFloat() / (parts * 2)
        }
        view is SessionView.BossResult -> 1f
        else -> 0f
    }
    // Inserted items widen the span. With done = 3, within = 0.5, planned = 8 and inserted = 2,
    // the fill is 3.5 / 10 = 0.35.
    val span = planned + inserted
    val fraction = ((done + within) / span).coerceIn(0f, 1f)
    // The engine's count of items after this one is used only in book mode.
    val itemsAfter = if (bookMode) progress?.itemsAfter else null
    // When that count is known it alone decides the last item; otherwise the last slot of the span
    // does.
    val last = if (itemsAfter != null) itemsAfter == 0 else done + 1 >= span
    // The floor is clamped to 0..1, and taking the maximum keeps the fill from dropping after a
    // recount.
    return SessionBar(current, planned, maxOf(fraction, floor.coerceIn(0f, 1f)), inserted, last)
}

/** The small line above a question, or `null` on screens that show none. */
internal fun eyebrowOf(
    request: SessionRequest?,
    header: ItemHeader?,
    view: SessionView?,
    bar: SessionBar,
): Eyebrow? {
    // Only question, feedback, self-check and worked screens carry an eyebrow.
    if (view !is SessionView.Question && view !is SessionView.Feedback &&
        view !is SessionView.SelfCheck && view !is SessionView.Worked
    ) return null
    if (view is SessionView.SelfCheck && view.bossPart != null && view.bossParts != null) {
        // The fallback letter takes a zero-based index, hence part − 1.
        val letter = selfCheckPlan(view).partLetter ?: partLetter(view.bossPart - 1)
        return Eyebrow(EyebrowIcon.Boss, SessionCopy.bossEyebrow(letter, view.bossParts, view.bossPart))
    }
    val exampleTry = request is SessionRequest.ExampleTry
    val mode = if (exampleTry) {
        "একই রকম আরেকটা"
    } else {
        header?.modeLabel?.takeIf { it.isNotBlank() } ?: SessionController.defaultMode(request)
    }
    // Order matters: a quick check or example try keeps its icon even when the mode label reads as
    // review or boss.
    val icon = when {
        request is SessionRequest.QuickCheck -> EyebrowIcon.Quick
        exampleTry -> EyebrowIcon.Example
        // The mode text is also compared, so a header labelled as review or boss gets that icon
        // under any request.
        request is SessionRequest.Review || mode == "রিভিশন" -> EyebrowIcon.Review
        request is SessionRequest.Boss || mode == "বস চ্যালেঞ্জ" -> EyebrowIcon.Boss
        else -> EyebrowIcon.Practice
    }
    // Without a planned total the eyebrow is the bare mode, with no count.
    return Eyebrow(
        icon,
        if (bar.total > 0) SessionCopy.eyebrow(mode, bar.total, bar.current, bar.extra) else mode,
    )
}

/** The help links under a question; a prominent skip moves to the front. */
internal fun helpPlan(view: SessionView.Question): HelpPlan {
    // A hint link shows only while hints remain; when the next one is the reveal it is offered as
    // the solution instead.
    val hint = if (view.hintsTotal > 0 && view.hintsShown < view.hintsTotal) {
        if (view.nextHintIsReveal) {
            HelpItem(HelpKind.Reveal, "সমাধান দেখাও", "session-hint", "(সাহায্যে গোনা হবে)")
        } else {
            HelpItem(
                HelpKind.Hint,
                SessionCopy.hintLink(view.hintsShown + 1, view.hintsTotal),
                "session-hint",
                "(সাহায্যে গোনা হবে)",
            )
        }
    } else {
        null
    }
    val skip = HelpItem(HelpKind.Skip, view.skipLabel, "session-skip")
    val ask = if (view.askAllowed) {
        HelpItem(HelpKind.Ask, "প্রশ্ন করো", "session-ask", "(এই উত্তর সাহায্যে গোনা হবে)")
    } else {
        null
    }
    // A prominent skip goes first; otherwise the hint leads. Absent hint or ask entries are
    // dropped.
    return HelpPlan(
        if (view.skipProminent) listOfNotNull(skip, hint, ask) else listOfNotNull(hint, skip, ask)
    )
}

/** The user asked the system for bigger type. */
internal fun isLargeFont(fontScale: Float): Boolean = fontScale >= LARGE_FONT_SCALE

/** Whether Check may fire: both an option and a confidence are needed. */
internal fun canCheck(selected: Boolean, confidence: ConfidenceChoice?): Boolean =
    selected && confidence != null

/** Hint the answer sheet offers when Check is disabled, `null` when it is not. */
internal fun checkHint(selected: Boolean, confidence: ConfidenceChoice?): String? = when {
    !selected -> "আগে একটা উত্তর বাছো"
    confidence == null -> "এবার বলো — নিশ্চিত, না আন্দাজ?"
    else -> null
}

/**
 * How a pair is laid out in half the width: with icons, without them, or stacked.
 */
internal fun pairLayout(halfPx: Float, wordPx: Float, iconPx: Float, chromePx: Float): PairLayout =
    when {
        // With icons is tried first, then without. With half = 160, word = 90, chrome = 40 and
        // icon = 24, the total of 154 fits as a row. A word of 110 gives 174 with icons, then 150
        // without, so the row drops its icons.
        iconPx + wordPx + chromePx <= halfPx -> PairLayout.Row
        wordPx + chromePx <= halfPx -> PairLayout.RowNoIcons
        else -> PairLayout.Stacked
    }

/**
 * Explain is offered on wrong, hyper-corrected and shown answers, never on a right one.
 */
internal fun explainOffered(view: SessionView.Feedback): Boolean =
    view.tone == FeedbackTone.Wrong || view.tone == FeedbackTone.Hyper ||
        view.tone == FeedbackTone.Neutral

/** Placeholder used to find the fixed prefix of the printed answer panel. */
private const val ANSWER_MARK = "@@"

/** Panel tones that mark a printed verdict. */
private val VERDICT_TONES = setOf("right", "guess", "wrong")

/** What a right answer did to its board cell, or `null` when there is nothing to show. */
internal fun hitOf(view: SessionView.Feedback): HitUi? {
    val hit = view.hit ?: return null
    val board = view.board ?: return null
    // A hit is shown only for a right answer on this board's topic whose cell is on the board.
    if (!hit.correct) return null
    if (board.topicId != hit.topicId) return null
    if (board.cells.none { it.patternId == hit.patternId }) return null
    val kind = when {
        // Uncounted is checked before any state change. Mastered needs a move into CLOSED, so a
        // cell that was already closed falls to Known.
        !hit.counted -> HitKind.Uncounted
        hit.after == CellState.CLOSED && hit.before != CellState.CLOSED -> HitKind.Mastered
        // A cell left empty gets no hit.
        hit.after == CellState.EMPTY -> return null
        else -> HitKind.Known
    }
    return HitUi(kind, hit.patternId, hit.before, hit.after)
}

/**
 * The tray under an answered question: its tone, verdict and sub-line, plus the board hit
 * of a right answer.
 */
internal fun trayOf(view: SessionView.Feedback): TrayUi {
    val right = view.tone == FeedbackTone.Right || view.tone == FeedbackTone.Guess
    val tone = when (view.tone) {
        FeedbackTone.Right, FeedbackTone.Guess -> TrayTone.Emerald
        FeedbackTone.Wrong, FeedbackTone.Hyper -> TrayTone.Rose
        FeedbackTone.Neutral -> TrayTone.Sky
    }

    val base = if (SessionCards.isPrinted(view.cardJson)) {
        printedTray(view.cardJson, tone, right)
    } else {
        // Unparsable JSON or a missing or blank title falls back to a label by tone.
        val title = runCatching { JSONObject(view.cardJson).optJSONObject("feedback")?.optString("title") }
            .getOrNull()?.takeIf { it.isNotBlank() }
            ?: when (view.tone) {
                FeedbackTone.Right -> "ঠিক"
                FeedbackTone.Guess -> "ঠিক · আন্দাজে"
                FeedbackTone.Wrong, FeedbackTone.Hyper -> "ভুল"
                FeedbackTone.Neutral -> "দেখে নাও"
            }
        TrayUi(verdict = title, tone = tone, right = right, spoken = title)
    }

    // Wrong and neutral answers never carry a board hit.
    val hit = if (right) hitOf(view) else null
    val withHit = when {
        hit?.kind == HitKind.Mastered -> {
            val line = when {
                // When a milestone already announces the closing, the tray keeps the short line.
                masteredBanner(view, hit) -> "লক্ষ্যভেদ!"
                hit.before == CellState.REOPENED ->
                    "লক্ষ্যভেদ! এই টাইপ আবার তুমি পারো।"
                else -> "লক্ষ্যভেদ! এই টাইপ এখন তুমি পারো।"
            }
            TrayUi(
                verdict = "লক্ষ্যভেদ!",
                tone = tone,
                spoken = line,
                right = right,
                hit = hit,
            )
        }
        hit?.kind == HitKind.Uncounted -> TrayUi(
            verdict = base.verdict,
            tone = tone,
            spoken = listOfNotNull(base.verdict, hit.subLine).joinToString("। ") + "।",
            right = right,
            hit = hit,
        )
        // This matches the hit's sub-line text exactly; any other wording takes the plain branch.
        hit?.subLine == "এই টাইপ চেনা হলো" -> TrayUi(
            verdict = base.verdict,
            tone = tone,
            spoken = "ঠিক। এই টাইপ চেনা হলো।",
            right = right,
            hit = hit,
        )
        else -> base.copy(hit = hit)
    }
    return withHit
}

/** True when a milestone already announces the closing of the hit's cell. */
private fun masteredBanner(view: SessionView.Feedback, hit: HitUi): Boolean =
    view.milestones.any { m ->
        (m.kind == MilestoneKind.CELL_CLOSED || m.kind == MilestoneKind.CELL_RECLOSED) &&
            (m.patternId == null || m.patternId == hit.patternId)
    }

/** The tray of a printed answer card, read from its panels. */
internal fun printedTray(json: String, tone: TrayTone, right: Boolean): TrayUi {
    // Unparsable JSON yields no panels, so the verdict comes from the fallback.
    val panels = runCatching { JSONObject(json).optJSONArray("panels") }.getOrNull()
    val arr = (0 until (panels?.length() ?: 0)).mapNotNull { panels?.optJSONObject(it) }
    val titles = arr.mapNotNull { it.optString("title").takeIf(String::isNotBlank) }
    // The answer panel is found by the fixed prefix of its shared template; if none
    // matches, only the headline is shown.
    val marker = PrintedCopy.answerPanel(ANSWER_MARK, "", "", false).substringBefore(ANSWER_MARK)

    // A first panel marked as a verdict supplies the headline; otherwise a fallback by outcome.
    val first = arr.firstOrNull()
    val verdict = when {
        // A first panel with a verdict flag or a verdict tone supplies the headline; a blank title
        // there still falls back.
        first?.optBoolean("verdict") == true || first?.optString("tone") in VERDICT_TONES ->
            first?.optString("title")?.takeIf { it.isNotBlank() }
        else -> null
    } ?: when {
        // With no panels the outcome decides; panels without a verdict give the look-again label.
        first == null && right -> "ঠিক"
        first == null -> "ভুল"
        else -> "দেখে নাও"
    }

    // The answer panel line is added only for a wrong answer.
    val body = titles.firstOrNull { it.startsWith(marker) }.takeIf { !right }

    return TrayUi(
        verdict = verdict,
        tone = tone,
        spoken = listOfNotNull(verdict, body).joinToString("। "),
        right = right,
    )
}

/**
 * The sheet shown over an answered question: tone, headline, reason, XP and the spoken text.
 */
internal fun feedbackPanelOf(view: SessionView.Feedback): FeedbackPanelUi {
    val tray = trayOf(view)
    // A negative XP total shows as 0, which also leaves the XP bullet out.
    val xp = view.milestones.sumOf { it.xp }.coerceAtLeast(0)
    // The label of the option the card marks as correct, if any.
    val correct = correctLabelOf(view.cardJson)

    val (tone, verdict, reason) = when (tray.tone) {
        TrayTone.Emerald -> {
            val mastered = tray.hit?.kind == HitKind.Mastered
            Triple(
                PanelTone.Ok,
                when {
                    mastered -> "সাবাশ! সঠিক উত্তর!"
                    // These compare the tray verdict exactly, so a card title spelled differently
                    // falls to the plain headline.
                    tray.verdict == "ঠিক · আন্দাজে" -> "সঠিক উত্তর · আন্দাজে"
                    tray.verdict == "ঠিক · সাহায্যে" -> "সঠিক উত্তর · সাহায্যে"
                    else -> "সাবাশ! সঠিক উত্তর!"
                },
                // A mastery already announced by a milestone needs no reason line.
                when {
                    !mastered -> tray.subLine
                    // A mastered kind implies the hit is present.
                    masteredBanner(view, tray.hit!!) -> null
                    else -> "লক্ষ্যভেদ! এই টাইপ এখন তুমি পারো"
                },
            )
        }
        TrayTone.Rose -> Triple(
            PanelTone.No,
            correct?.let { SessionCopy.fbAlmost(it) } ?: "প্রায় হয়েছিল",
            null,
        )
        TrayTone.Sky -> Triple(
            PanelTone.Info,
            when {
                correct != null -> SessionCopy.fbShown(tray.verdict, correct)
                // A look-again verdict becomes a self-check line built from the card's book key,
                // which may be null.
                tray.verdict == "দেখে নাও" -> SessionCopy.fbSelfCheck(bookKeyOf(view.cardJson))
                else -> tray.verdict
            },
            null,
        )
    }

    // A plain right answer without a celebrated milestone is a "sharp" win.
    val celebrated = view.milestones.any { it.kind in CELEBRATED }
    // A mastery also produces this headline, so it counts as gold unless a celebrated milestone is
    // present.
    val sharp = tone == PanelTone.Ok && verdict == "সাবাশ! সঠিক উত্তর!" && !celebrated
    val bullets = listOfNotNull(
        verdict,
        reason,
        if (xp > 0) EngineCopy.xp(xp) else null,
    )

    return FeedbackPanelUi(
        tone = tone,
        title = verdict,
        meta = reason,
        xp = xp,
        spoken = sentences(bullets),
        right = tray.right,
        celebrate = sharp,
    )
}

/**
 * Joins bullets into sentences: a part that already ends a sentence is followed by a
 * space, any other by `। `.
 */
internal fun sentences(parts: List<String>): String {
    var text = ""
    for (p in parts) {
        text = when {
            text.isEmpty() -> p
            // ["ঠিক!", "x"] gives "ঠিক! x" and ["ঠিক", "x"] gives "ঠিক। x". An empty list gives
            // "".
            text.trimEnd().lastOrNull() in SENTENCE_ENDS -> text.trimEnd() + " " + p
            else -> text + "। " + p
        }
    }
    return text
}

/** The book key label of a runtime answer card, or `null` when it has none. */
internal fun bookKeyOf(cardJson: String): String? =
    runCatching {
        JSONObject(cardJson).optJSONObject("answer")?.optString("keyLabel")?.trim()
            ?.takeIf { it.isNotEmpty() }
    }.getOrNull()

/** Terminators a sentence is allowed to end on, each of which already carries its pause. */
private val SENTENCE_ENDS = setOf('।', '.', '!', '?')

/** The label of the option whose state is "correct", read out of the card. */
internal fun correctLabelOf(cardJson: String): String? =
    runCatching {
        // The return leaves the whole function with null when the card has no options array.
        // Otherwise the first option marked correct wins.
        val options = JSONObject(cardJson).optJSONArray("options") ?: return null
        val found = (0 until options.length())
            .mapNotNull { options.optJSONObject(it) }
            .firstOrNull { it.optString("state") == "correct" }
        found?.optString("label")?.takeIf { it.isNotBlank() }
    }.getOrNull()

/** The label of the button that leaves the feedback screen. */
internal fun nextLabelOf(view: SessionView.Feedback, bar: SessionBar): String = when {
    // The try-it-now action overrides the finish label even on the last item.
    view.actions.contains(FeedbackAction.ExampleTryNow) -> "এবার নিজে করো"
    // Last counts only when the bar has a planned total.
    bar.total > 0 && bar.last -> "শেষ করো"
    else -> "পরের প্রশ্ন"
}

/**
 * Where to scroll so the feedback becomes visible, keeping its top in view when it fits.
 * Returns `null` when the screen has not been measured or the target equals the current
 * scroll position.
 */
internal fun feedbackScrollTarget(
    topPx: Int,
    bottomPx: Int?,
    scrollPx: Int,
    viewportPx: Int,
    marginPx: Int,
    minVisiblePx: Int,
): Int? {
    // An unmeasured viewport or a negative top gives no scroll.
    if (viewportPx <= 0 || topPx < 0) return null

    // A missing or inverted bottom is treated as a block minVisiblePx tall.
    val revealedBottom = if (bottomPx == null || bottomPx < topPx) {
        topPx + minVisiblePx
    } else {
        bottomPx
    }
    // With top = 900, bottom = 1300, viewport = 800 and margin = 16, the target is 516. A bottom
    // of 2000 would give 1216, capped to 884 so the top stays in view, and the result never goes
    // below 0.
    val target = (revealedBottom + marginPx - viewportPx)
        .coerceAtMost(topPx - marginPx)
        .coerceAtLeast(0)

    // Returning null for the current position avoids a no-op scroll.
    return target.takeIf { it != scrollPx }
}

/** How one boss part is shown, read from its outcome and confidence. */
internal fun partLook(part: BossPartUi): PartLook = when (part.outcome) {
    "skipped" -> PartLook.Skipped
    "correct" -> if (part.confidence == Confidence.GUESS) PartLook.GuessedRight else PartLook.Correct
    "followThrough" -> PartLook.FollowThrough
    else -> PartLook.NotYet
}

/** The confidence word shown with a part; none for a guessed-right part, which says it already. */
internal fun partConfidence(part: BossPartUi): String? {
    if (partLook(part) == PartLook.GuessedRight) return null
    return when (part.confidence) {
        Confidence.SURE -> "নিশ্চিত"
        Confidence.GUESS -> "আন্দাজে"
        else -> null
    }
}

/**
 * The part the boss result opens on: the first one not answered correctly, else the first.
 */
internal fun defaultBossPart(parts: List<BossPartUi>): Int {
    // A guessed-right part counts as not proven. An empty list opens on 0.
    val unproven = parts.indexOfFirst { partLook(it) != PartLook.Correct }
    return unproven.takeIf { it >= 0 } ?: 0
}

/**
 * Keep a trailing emoji with the word before it by joining them with a non-breaking space,
 * so a wrapped title does not start a line with a bare emoji.
 */
internal fun keepEmojiWithWord(title: String): String {
    val cut = title.trimEnd().lastIndexOf(' ')
    if (cut <= 0) return title
    val tail = title.substring(cut + 1)
    // A tail holding any letter or digit is a word, not an emoji, and is left alone.
    if (tail.isBlank() || tail.any { it.isLetterOrDigit() }) return title
    return title.substring(0, cut) + "\u00A0" + tail
}

/**
 * The cells this sitting changed, in board order, named by title and split into started
 * and closed.
 */
internal fun summaryProgress(board: BoardSnapshot?, titles: Map<String, String>): SummaryProgress {
    // A null board gives empty lists; unchanged cells are ignored, and the rest follow board
    // order.
    val changed = board?.cells.orEmpty().filter { it.changed }.sortedBy { it.order }
    fun names(state: CellState): List<String> = changed
        .filter { it.state == state }
        .map { titles[it.patternId].orEmpty().ifBlank { it.patternId } }
    // Only changed cells now in SCRATCH or CLOSED are listed; other states are left out.
    return SummaryProgress(
        started = names(CellState.SCRATCH),
        closed = names(CellState.CLOSED),
    )
}

/** The whole-sitting score, or `null` when nothing was answered. */
internal fun summaryScoreOf(v: SessionView.Summary): SummaryScore? =
    if (v.answered > 0) SummaryScore(v.right.coerceIn(0, v.answered), v.answered) else null

/** The summary headline keyed to the same score as the chip. */
internal fun summaryHeadline(v: SessionView.Summary): String? = summaryScoreOf(v)?.let {
    when {
        // The right count is clamped to answered. 3 of 6 reaches the good line because 6 ≥ 6; 2 of
        // 5 does not, because 4 < 5.
        it.right == it.total -> "বুলস আই! পারফেক্ট!"
        it.right * 2 >= it.total -> "সাবাশ! ভালো হয়েছে"
        else -> "চেষ্টা চলুক!"
    }
}

/** The summary's title, or a fallback note when there is none. */
internal fun summaryNoteOf(v: SessionView.Summary?): String =
    v?.title?.takeIf { it.isNotBlank() }
        ?: "এই মুহূর্তে এখানে নতুন কিছু নেই। একটু পরে আবার দেখো, বা অন্য টপিক অনুশীলন করো।"

/** The note lines under a summary: its title, the remaining rows and the praise. */
internal fun summaryNotes(v: SessionView.Summary): List<String> {
    // Without a score only the praise is shown.
    if (summaryScoreOf(v) == null) return listOfNotNull(v.praise)
    // Titles that only close the session are not repeated as notes.
    val honourableExit = setOf("এই সেশন শেষ!", "ঝাঁঝরা করা শেষ!")
    // A blank title, or one that only ends the session, is dropped.
    val title = v.title.takeUnless { it in honourableExit || it.isBlank() }
    return listOfNotNull(
        title,
        // Rows shown elsewhere in the summary are left out.
        v.rows.filterNot {
            // These labels are left out of the notes.
            it.label == "এখন পারো" || it.label == "চেনা ভুল এড়িয়েছ" ||
                it.label == "রিভিশন লাগবে"
        }.joinToString(" · ") { "${it.label} ${it.value}" }.takeIf { it.isNotBlank() },
        v.praise,
    )
}

/**
 * The summary rows: closed cells, started cells, and what comes back tomorrow.
 */
internal fun summaryRowsOf(
    v: SessionView.Summary,
    titles: Map<String, String>,
): List<SummaryRowUi> {
    val changed = summaryProgress(v.board, titles)

    return buildList {
        changed.closed.forEach { name ->
            add(SummaryRowUi(SummaryRowKind.Can, name, "টাইপটা এখন “পারি”"))
        }
        changed.started.forEach { className ->
            add(SummaryRowUi(SummaryRowKind.Known, className, "টাইপটা এখন “চেনা”"))
        }
        // Named cells win over the counted estimate.
        val waiting = v.recheckCells
            .distinct()
            .map { titles[it].orEmpty().ifBlank { it } }
        waiting.forEach { name ->
            add(SummaryRowUi(SummaryRowKind.Tomorrow, name, "কাল রিভিশনে আবার আসবে"))
        }
        // The counted estimate appears only when no cell is named.
        if (waiting.isEmpty() && v.recheckTomorrow > 0) {
            add(SummaryRowUi(
                SummaryRowKind.Tomorrow,
                SessionCopy.recheckTomorrow(v.recheckTomorrow),
                "কাল রিভিশনে আবার আসবে",
            ))
        }
    }
}

/** The actions a summary offers, by the kind of session that led to it. */
internal fun summaryActionsOf(
    request: SessionRequest?,
    night: Boolean,
    hasNextTopic: Boolean,
    hasBoard: Boolean,
): List<SummaryAction> =
    when {
        // Night mode overrides every session kind.
        night -> listOf(SummaryAction.DoneNight)
        request is SessionRequest.QuickCheck -> {
            // The next topic and the board when available, else back to the book.
            val all = buildList {
                if (hasNextTopic) add(SummaryAction.NextTopic)
                if (hasBoard) add(SummaryAction.Board)
            }
            // A quick check with neither a next topic nor a board falls back to the book.
            all.ifEmpty { listOf(SummaryAction.BackToBook) }
        }
        request is SessionRequest.ExampleTry -> listOf(SummaryAction.BackToBook)
        request is SessionRequest.Mission ||
            request is SessionRequest.Boss ||
            request is SessionRequest.PatternPractice -> listOf(SummaryAction.BackToBoard)
        else -> listOf(SummaryAction.Done)
    }

/** The topic after [current] in [order], or `null` when there is none. */
internal fun nextTopicOf(order: List<String>, current: String?): String? {
    // A null current, or one absent from the order, gives null; the last topic has no successor.
    val i = current?.let { order.indexOf(it) } ?: return null
    return if (i >= 0) order.getOrNull(i + 1) else null
}
