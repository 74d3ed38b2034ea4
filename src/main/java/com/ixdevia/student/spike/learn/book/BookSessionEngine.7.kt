package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.BossPartUi
import com.ixdevia.student.spike.learn.engine.EngineCopy
import com.ixdevia.student.spike.learn.engine.InputUi
import com.ixdevia.student.spike.learn.engine.IntroKind
import com.ixdevia.student.spike.learn.engine.ReviewTag
import com.ixdevia.student.spike.learn.engine.SelfCheckStage
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.Profile

/** The book-mode [SessionDriver]. */
class BookSessionEngine(
    private val engine: BookEngine,
    private val profile: Profile,
) : SessionDriver {

    /** One book session; renders the view its state currently points at. */
    private inner class Run(private val s: BS) {

        fun render(): SessionView {
            val cur = s.cur
            val task = s.viewTask
            // Any view name not listed here renders the summary.
            return when (s.view) {
                "intro" -> if (task?.kind == "boss") SessionView.Intro(
                    kind = IntroKind.Boss,
                    label = "বস চ্যালেঞ্জ",
                    detail = "বস চ্যালেঞ্জ: বইয়ের একটা পূর্ণ সৃজনশীল প্রশ্ন · প্রতিটি অংশ খাতায় লেখো",
                    cta = "শুরু করো",
                    reviewTag = ReviewTag.Reviewed,
                ) else SessionView.Intro(
                    kind = IntroKind.Scout,
                    label = "যাচাই রাউন্ড",
                    detail = "যা পারো তাতে সময় নষ্ট করব না, বাকিগুলো দিয়েই শুরু। না পড়া থাকলেও একবার ভেবে দেখো — ভুল হলে কোনো ক্ষতি নেই।",
                    cta = "চলো দেখি",
                    reviewTag = ReviewTag.Reviewed,
                )

                "read" -> {
                    val topicId = task?.topicId
                    // Reading data is looked up only when there is a task with a topic. Otherwise
                    // every field falls back to a blank string.
                    val read = if (task != null && topicId != null) engine.derivation.read(topicId, myBooks) else null
                    SessionView.ReadBlock(
                        topicId = task?.topicId ?: "",
                        chapterId = read?.chapterId ?: "",
                        firstPage = read?.firstAnchor ?: "",
                        topicTitle = task?.topicId?.let { world.topicTitle(it) } ?: "",
                        pageRange = read?.pageRange ?: "",
                        readingMinutes = 5,
                    )
                }

                "boss" -> {                     // one boss part at a time
                    // The boss view requires cur and its bossCq to be set, and throws otherwise.
                    val parts = cur!!.bossParts
                    val cq = cur.bossCq!!
                    // Clamps bossIndex into the valid range: an index of 5 with 3 parts shows part
                    // 2. With no parts, coerceAtMost(-1) and then coerceAtLeast(0) give 0, and
                    // getOrNull turns that into a null part.
                    val idx = cur.bossIndex.coerceAtMost(parts.size - 1).coerceAtLeast(0)
                    val part = parts.getOrNull(idx)
                    // Parts before idx count as already seen. The answer is shown only for the
                    // current part, and only after it is revealed.
                    val state = CardState(
                        mode = "boss",
                        answerVisible = cur.bossRevealed,
                        part = part,
                        bossSeenParts = parts.take(idx).toSet(),
                        bossAnswerParts = if (cur.bossRevealed) listOfNotNull(part) else null,
                    )
                    // bossDots is 1-based, so part index 1 shows two dots. The stored confidence
                    // is shown only once the part is revealed.
                    SessionView.SelfCheck(
                        header = header(task, null),
                        cardHtml = cards.card(QKey(cq, null), myBooks, profile.bilingual, profile.reduceMotion, state),
                        stage = if (cur.bossRevealed) SelfCheckStage.Revealed else SelfCheckStage.Attempt,
                        confidence = if (cur.bossRevealed) cur.partRecords.getOrNull(idx)?.confidence else null,
                        bossGuideLabel = guideFor(QKey(cq, part), cur),
                        bossLevelLabel = if (part != null) (levelName(QKey(cq, part))) else null,
                        hintsUsed = 0,
                        hintsTotal = 0,
                        needsRepeat = true,
                        bossDots = idx + 1,
                        bossTotal = parts.size,
                    )
                }

                "worked" -> {                       // the solved example, revealed line by line
                    // The example ends once the shown line count reaches the total, and then the
                    // button label switches to the do-it-yourself prompt.
                    val total = exampleLines(cur!!)
                    SessionView.Worked(
                        header = header(task, cur.cellId),
                        cardHtml = cards.card(parseKey(cur.key), myBooks, profile.bilingual, profile.reduceMotion, CardState(mode = "example", answerVisible = false, printedSolutionLines = cur.solutionShown)),
                        endOfExample = cur.solutionShown >= total,
                        cta = if (cur.solutionShown >= total) "এবার নিজে করো" else "পরের লাইন",
                    )
                }

                "selfcheck" -> {                    // self-graded item: attempt first, then reveal
                    val key = parseKey(cur!!.key)
                    val entry = world.entry(cur.key)?.entry
                    // hintsTotal is 0 when the key has no entry.
                    SessionView.SelfCheck(
                        header = header(task, cur.cellId),
                        cardHtml = cards.card(key, myBooks, profile.bilingual, profile.reduceMotion, cardState(cur)),
                        stage = if (cur.revealed) SelfCheckStage.Revealed else SelfCheckStage.Attempt,
                        confidence = cur.confidence,
                        bossGuideLabel = guideFor(key, cur),
                        bossLevelLabel = levelName(key),
                        hintsUsed = cur.hints,
                        hintsTotal = entry?.hints?.size ?: 0,
                        needsRepeat = true,
                        bossDots = null,
                        bossTotal = null,
                    )
                }

                "question" -> {                     // multiple-choice question
                    val entry = world.entry(cur!!.key)
                    val occ = world.occurrence(cur.occurrenceId)
                    // The solution flag is set when the next unused hint, at index hints, has kind
                    // "solution". With no occurrence the choice list is empty.
                    SessionView.Question(
                        header = header(task, cur.cellId),
                        cardHtml = cards.card(parseKey(cur.key), myBooks, profile.bilingual, profile.reduceMotion, cardState(cur)),
                        input = InputUi.Choice(occ?.options?.map { it.label } ?: emptyList(), cur.selected),
                        hintsUsed = cur.hints,
                        hintsTotal = entry?.entry?.hints?.size ?: 0,
                        solution = entry?.entry?.hints?.getOrNull(cur.hints)?.kind == "solution",
                        checkLabel = "জানি না",
                        allowHint = true,
                        allowSkip = true,
                    )
                }

                "feedback" -> feedbackView(cur!!, task)

                "bossResult" -> {                   // boss scorecard, one row per part
                    val res = cur!!.bossResult
                    // A missing result counts as not passed, with 0 xp.
                    val passed = res?.optBoolean("passed") ?: false
                    val xp = res?.optInt("xp") ?: 0
                    SessionView.BossResult(
                        passed = passed,
                        flawless = cur.partRecords.all { !it.skipped && it.mark == SelfMark.FULL },
                        partRows = cur.partRecords.map { p ->
                            val ring = ringOfPart(p.part)
                            // Every row shares the one boss question and differs only by part.
                            val cq = cur.bossCq!!
                            // The cell title comes from the fresh-key entry and is blank when
                            // there is no entry.
                            val review = world.entry(QKey(cq, p.part).freshKey)
                            BossPartUi(
                                ringIndex = ring,
                                cellTitle = review?.cell?.cellId ?: "",
                                state = if (p.skipped) "skipped" else if (p.mark == SelfMark.FULL) "correct" else "incorrect",
                                confidence = p.confidence,
                                cardHtml = cards.card(QKey(cq, p.part), myBooks, profile.bilingual, profile.reduceMotion, CardState(mode = "cq-part", answerVisible = true, part = p.part)),
                            )
                        },
                        xpDelta = xp,
                        bossCleared = passed,
                        summary = when {
                            // Practice is checked first, so a boss seen before always gets the
                            // practice text, even when the result is passed.
                            cur.bossPractice ->
                                "আগে দেখা বস চ্যালেঞ্জ · অনুশীলন"
                            passed ->
                                EngineCopy.bossPassed(xp)
                            // all() is true on an empty list, so the isNotEmpty guard stops a boss
                            // with no recorded parts from getting the all-correct message.
                            cur.partRecords.isNotEmpty() && cur.partRecords.all { !it.skipped && it.mark == SelfMark.FULL } ->
                                "সব অংশ ঠিক হয়েছে! শুধু কিছু অংশ আন্দাজে ছিল — নিশ্চিত হয়ে আরেকবার দিলেই পাস।"
                            else ->
                                "এখনো না — কিন্তু দেখো কোথায় আটকেছিলে:"
                        },
                    )
                }

                else -> summary()
            }
        }
    }
}
