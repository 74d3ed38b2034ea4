package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.app.ExamSetupExtras
import com.ixdevia.student.spike.learn.bookdata.ExamPaper
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.config.ExamRules
import com.ixdevia.student.spike.learn.config.FormatRule
import com.ixdevia.student.spike.learn.config.Goal
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.course.CourseCellLabel
import com.ixdevia.student.spike.learn.course.CourseRing
import com.ixdevia.student.spike.learn.engine.BookReadiness
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.ExamConfig
import com.ixdevia.student.spike.learn.engine.ExamDriver
import com.ixdevia.student.spike.learn.engine.ExamEndEvent
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamSource
import com.ixdevia.student.spike.learn.engine.ExamStartV2
import com.ixdevia.student.spike.learn.engine.ExamView
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.PastQuestions
import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.PoolRole
import com.ixdevia.student.spike.learn.index.PrintedRing
import com.ixdevia.student.spike.learn.qbank.QueryEngine
import com.ixdevia.student.spike.learn.qbank.QueryInput
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.ui.bnDigits
import com.ixdevia.student.spike.ui.report.ReportCopy

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Exam setup helpers over book data: source offers, supply, lengths, copy lines and card toggles,
 * all pure functions.
 */
internal object BookExam {
  const val REPORT_SURFACE = "session"

  /** The number in Bengali digits. */
  fun n(v: Int): String = bnDigits(v.toString())

  /** The goal a profile resolves to — its named `goalId`, else the goal of its legacy goal. */
  fun goal(config: ProductConfig, profile: Profile): Goal =
      config.goal(profile.goalId ?: config.goalForLegacy(profile.goal).goalId)

  fun rules(config: ProductConfig, profile: Profile): ExamRules =
      config.rulesFor(goal(config, profile))

  /** The goal's first legacy code known to [Profile.GOALS], else "hsc". */
  fun legacyCode(goal: Goal): String =
      goal.legacyCodes.firstOrNull { it in Profile.GOALS } ?: "hsc"

  /** The goal's default exam format. */
  fun goalFormat(goal: Goal): ExamFormat = ExamFormat.of(goal.defaultFormat) ?: ExamFormat.MCQ

  /** The practice rule's label, from the config copy. */
  fun practiceLabel(config: ProductConfig): String = config.copy("practice-rule")

  /**
   * The rules line: the label of the rules' first goal (else the rules' own label), marked as
   * practice when the rules are not verified.
   */
  fun rulesLine(config: ProductConfig, rules: ExamRules): String {
    val goalLabel =
        rules.goalIds.firstOrNull()?.let { id -> config.goals.firstOrNull { it.goalId == id }?.label }
            ?: config.copy(rules.labelKey)
    val base = "নিয়ম: $goalLabel"
    return if (rules.verified) base else "$base · ${practiceLabel(config)}"
  }

  /** A stored rules reference's line, or null when the reference is absent or unknown. */
  fun rulesLine(config: ProductConfig, rulesRef: String?): String? =
      (rulesRef?.substringBefore('@')?.ifEmpty { null })?.let { rulesId ->
        config.rules.firstOrNull { it.rulesId == rulesId }?.let { rulesLine(config, it) }
      }

  /**
   * An absent rule means no penalty.
   */
  fun penalty(rule: FormatRule?): BigDecimal = rule?.perWrong ?: BigDecimal.ZERO

  /** The penalty as the `Double` the engine computes with. */
  fun penaltyValue(p: BigDecimal): Double = p.toDouble()

  /**
   * A zero or negative penalty shows as no negative marking. stripTrailingZeros shows 0.50 as 0.5,
   * and toPlainString keeps values out of exponent form.
   */
  fun penaltyText(p: BigDecimal): String =
      if (p.signum() <= 0) "নেগেটিভ মার্কিং নেই"
      else "ভুলে −${bnDigits(p.stripTrailingZeros().toPlainString())}"

  /**
   * The default is 60 s. Whole minutes go through minutesText, so 120 s shows as 2 minutes while
   * 90 s stays in seconds.
   */
  fun perQuestion(rule: FormatRule?): String {
    val s = rule?.secondsPerQuestion ?: 60
    return when {
      s == 60 -> "১ মিনিট"
      s % 60 == 0 -> ExamText.minutesText(s / 60)
      else -> "${n(s)} সেকেন্ড"
    }
  }

  /**
   * Rounds up to whole minutes and never goes below 1. For example, 45 s per question × 25
   * questions = 1125 s, and (1125 + 59) / 60 = 19 minutes. A count of 0 still gives 1.
   */
  fun mcqMinutes(rule: FormatRule?, count: Int): Int =
      maxOf(1, ((rule?.secondsPerQuestion ?: 60) * count + 59) / 60)

  /**
   * CQ uses the rule's total minutes, 25 when there is no rule.
   */
  fun cqMinutes(rule: FormatRule?): Int = rule?.totalMinutes ?: 25

  /** The complete papers of this scope AND format, newest first. */
  fun completePapers(papers: List<LoadedPaper>, goal: Goal, format: ExamFormat): List<ExamPaper> =
      papers
          .flatMap { it.paper.examPapers.orEmpty() }
          .filter {
            // An empty examIds list on the goal accepts papers of any exam. distinctBy drops the
            // same paper listed by more than one loaded paper. The id tiebreak keeps the order of
            // same-year papers stable.
            it.completeness == "complete" &&
                it.format == format.code &&
                (goal.examIds.isEmpty() || it.examId in goal.examIds)
          }
          .distinctBy { it.examPaperId }
          .sortedWith(compareByDescending<ExamPaper> { it.startYear }.thenBy { it.examPaperId })

  /**
   * The MCQ question-source offers: everything printed, past papers when the goal names exams, one
   * paper when a complete one of this format exists, and the bank filter when one was carried. CQ
   * gets no source offers.
   */
  fun sources(
      format: ExamFormat,
      goal: Goal,
      papers: List<LoadedPaper>,
      extras: ExamSetupExtras,
  ): List<SourceChoice> {
    // The early return means CQ never builds any offer, not even ALL.
    if (format != ExamFormat.MCQ) return emptyList()
    val offers = mutableListOf<SourceChoice>()
    offers +=
        SourceChoice(
            ExamSource.ALL,
            "সব ছাপা প্রশ্ন",
            "বেছে নেওয়া টপিকের বইয়ে ছাপা MCQ, যেগুলোর উত্তর অ্যাপ নিজে মেলাতে পারে",
        )
    if (goal.examIds.isNotEmpty()) {
      offers +=
          SourceChoice(
              ExamSource.PAST_PAPERS,
              "আগের বছরের প্রশ্ন",
              "${goal.label}-এর আগের পরীক্ষায় আসা প্রশ্ন — বইয়ে ছাপা উৎস দেখে বাছাই",
          )
    }
    if (completePapers(papers, goal, format).isNotEmpty()) {
      offers +=
          SourceChoice(
              ExamSource.ONE_PAPER,
              "একটি প্রশ্নপত্র",
              "পুরো প্রশ্নপত্রটা আমাদের কাছে আছে — তার যে MCQ-গুলো বইয়ে ছাপা, সেগুলো দিয়ে মডেল টেস্ট",
          )
    }
    if (!extras.filtersJson.isNullOrBlank()) {
      offers +=
          SourceChoice(
              ExamSource.BANK, "ব্যাংকের ফিল্টার", "প্রশ্ন ব্যাংকে যে ফিল্টার বেছেছিলে, সেই প্রশ্নগুলো থেকে")
    }
    return offers
  }

  /**
   * The carried source when it is offered, else the bank when a filter was carried and the bank is
   * offered, else everything printed.
   */
  fun initialSource(extras: ExamSetupExtras, offered: List<SourceChoice>): ExamSource {
    val offeredSources = offered.map { it.source }
    // A carried source is honoured only if it was offered. A carried ONE_PAPER with no complete
    // paper falls through to the checks below.
    ExamSource.of(extras.source)?.let { if (it in offeredSources) return it }
    if (!extras.filtersJson.isNullOrBlank() && ExamSource.BANK in offeredSources) {
      return ExamSource.BANK
    }
    return ExamSource.ALL
  }

  /** The paper pre-pick: a carried id when it is among the offered, else the newest. */
  fun initialPaper(extras: ExamSetupExtras, papers: List<ExamPaper>): String? =
      papers.firstOrNull { it.examPaperId == extras.examPaperId }?.examPaperId
          ?: papers.firstOrNull()?.examPaperId

  /** The institution (else exam) name, the unit name and the year range, joined. */
  fun paperLabel(papers: List<LoadedPaper>, examPaper: ExamPaper): String {
    // Uses the vocab of the loaded paper that lists this exam paper, else the first loaded paper's
    // vocab.
    val vocab =
        papers.firstOrNull { p -> p.paper.examPapers.orEmpty().any { it.examPaperId == examPaper.examPaperId } }
            ?.paper
            ?.vocab
            ?: papers.firstOrNull()?.paper?.vocab
    val institution = examPaper.institutionId?.let { vocab?.name("institution", it) }
    // The institution name takes precedence; the exam name is used only when there is no
    // institution name.
    val entrance = institution ?: vocab?.name("exam", examPaper.examId)
    val unit = examPaper.unitId?.let { vocab?.name("unit", it) }
    // Missing names are dropped, so there are no doubled spaces.
    return listOfNotNull(entrance, unit, years(examPaper.startYear, examPaper.endYear)).joinToString(" ")
  }

  /** A paper's year range — one year, two consecutive years with the second shortened, or a range. */
  fun years(start: Int, end: Int): String =
      when (end) {
        start -> n(start)
        // For example, 2023 and 2024 give "২০২৩-২৪". The pad keeps two digits, so 1999 and 2000
        // end in "০০".
        start + 1 -> "${n(start)}-${bnDigits((end % 100).toString().padStart(2, '0'))}"
        else -> "${n(start)}-${n(end)}"
      }

  /**
   * The engine config of the picked knobs: the filter only for the bank source, the paper only for
   * the one-paper source.
   */
  fun config(
      topics: List<String>,
      count: Int,
      timer: Boolean,
      source: ExamSource,
      extras: ExamSetupExtras,
      paperId: String?,
  ): ExamConfig =
      ExamConfig(
          topics,
          count,
          0.0,
          timer,
          source,
          if (source == ExamSource.BANK) extras.filtersJson else null,
          null,
          if (source == ExamSource.ONE_PAPER) paperId else null,
      )

  /**
   * The available question count: a real driver start with the probe count (1 for CQ); `0` when the
   * start fails.
   */
  fun supply(driver: ExamDriver, format: ExamFormat, config: ExamConfig): Int {
    val probe =
        runCatching {
              // MCQ asks for SUPPLY_PROBE questions so that the header total reports how many the
              // driver could actually fill. CQ only needs to know whether one attempt starts.
              driver.start(format, config.copy(count = if (format == ExamFormat.MCQ) SUPPLY_PROBE else 1))
            }
            .getOrNull() ?: return 0
    return when (val view = probe.view) {
      is ExamView.Running -> view.header.total
      is ExamView.CqAttempt -> 1
      else -> 0
    }
  }

  /**
   * The count requested when probing MCQ supply, so the probe can report up to this many.
   */
  const val SUPPLY_PROBE = 10_000

  /**
   * The bank filter's question ids (canonical ids and fresh keys) across every engine, paged 200 at
   * a time for at most 50 pages each; empty when the filter is absent or unparseable.
   */
  fun bankIds(engines: List<QueryEngine>, filtersJson: String?): Set<String> {
    // A null or unparseable filter returns before any engine is queried.
    if (filtersJson == null || runCatching { JSONObject(filtersJson) }.isFailure) return emptySet()
    val ids = HashSet<String>()
    for (engine in engines) {
      var cursor: String? = null
      var guard = 0
      while (true) {
        // A failing page stops only this engine. Ids already collected stay, and the next engine
        // is still queried.
        val page =
            runCatching { engine.run(QueryInput(filtersJson, null, null, null, cursor, 200)) }
                .getOrNull() ?: break
        for (item in page.items) {
          // Both id forms are kept because eligibleMcq matches [only] against either the canonical
          // id or the fresh key.
          ids += item.q.canonicalQuestionId
          ids += item.q.freshKey
        }
        // A null cursor means there are no further pages.
        cursor = page.cursor ?: break
        // Caps each engine at 50 pages × 200 = 10,000 items.
        if (++guard >= 50) break
      }
    }
    return ids
  }

  /**
   * The source scope as an id restriction: `null` for everything printed, the picked paper's held
   * parts for one paper, the goal's exam-tagged ids for past papers, and the bank's ids for the bank.
   */
  fun onlyIds(
      source: ExamSource,
      papers: List<LoadedPaper>,
      goal: Goal,
      paperId: String?,
      bank: () -> Set<String>?,
  ): Set<String>? =
      when (source) {
        // Null means unrestricted. That differs from an empty set, which leaves nothing eligible.
        ExamSource.ALL -> null
        // An unknown paper, or one without held parts, gives an empty scope.
        ExamSource.ONE_PAPER ->
            papers
                .flatMap { it.paper.examPapers.orEmpty() }
                .firstOrNull { it.examPaperId == paperId }
                ?.held
                ?.flatMap { it.canonicalQuestionIds }
                ?.toSet()
                ?: emptySet()
        // Only occurrences with an exam-kind source naming one of the goal's exams count. Every
        // occurrence in every loaded bank is scanned.
        ExamSource.PAST_PAPERS ->
            if (goal.examIds.isEmpty()) {
              emptySet()
            } else {
              val allPapers = papers.flatMap { lp -> lp.paper.bank.occurrences.values }
              allPapers
                  .filter { occ ->
                    occ.sources.any { it.kind == "exam" && (it.examId in goal.examIds) }
                  }
                  .map { it.canonicalQuestionId }
                  .toSet()
            }
        // The bank ids are fetched only when this source is picked, because bankIds pages through
        // every engine.
        ExamSource.BANK -> bank()
      }

  /**
   * The eligible pool size: distinct fresh keys of auto-graded, not held-out MCQ question entries on
   * the chosen topics' boards (all boards when no topic is chosen), within [only] when given.
   */
  fun eligibleMcq(
      papers: List<LoadedPaper>,
      topics: List<String>,
      only: Set<String>?,
  ): Int =
      papers
          .asSequence()
          .flatMap { it.index.boards.asSequence() }
          .filter { topics.isEmpty() || it.topicId in topics }
          .flatMap { board -> board.cells.asSequence().filter { it.ring == PrintedRing.MCQ } }
          .flatMap { it.pool.asSequence() }
          .filter { it.grading == Grading.AUTO && it.role == PoolRole.QUESTION && !it.heldOut }
          .filter { only == null || it.q.canonicalQuestionId in only || it.freshKey in only }
          .map { it.freshKey }
          .distinct()
          .count()

  /** The offered lengths: the blueprint's positive counts, else 10, 25 and 50. */
  fun offeredCounts(config: ProductConfig): List<Int> =
      config
          .blueprint("bp-mcq")
          ?.sections
          ?.firstOrNull()
          ?.counts
          ?.filter { it > 0 }
          ?.ifEmpty { null }
          ?: listOf(10, 25, 50)

  /** The offered lengths, led by the supply itself when no offered length fits within it. */
  fun lengthOptions(offered: List<Int>, supply: Int): List<Int> =
      when {
        // The offered list is returned unchanged when any length fits. When the supply is 0 or
        // negative, nothing is prepended. For example, offered [10, 25, 50] with supply 7 gives
        // [7, 10, 25, 50].
        offered.any { it <= supply } -> offered
        supply <= 0 -> offered
        else -> listOf(supply) + offered
      }

  /** The auto-default length that fits the supply: 25 when it does, else the largest fitting, else the supply (at least 0). */
  fun defaultLength(offered: List<Int>, supply: Int): Int =
      when {
        // With offered [10, 25, 50], a supply of 30 gives 25, a supply of 18 gives 10, a supply of
        // 5 gives 5, and a supply of −1 gives 0.
        25 in offered && 25 <= supply -> 25
        else -> offered.filter { it <= supply }.maxOrNull() ?: supply.coerceAtLeast(0)
      }

  /**
   * A live-run card: answer, solution and conflict hidden, report as the only action; the input
   * unchanged when it does not parse.
   */
  fun runCard(json: String): String =
      runCatching {
            // put overwrites any existing answer, solution, conflict and actions. A parse failure
            // returns the input exactly as given.
            JSONObject(json)
                .put("answer", JSONObject.NULL)
                .put("solution", JSONObject.NULL)
                .put("conflict", JSONObject.NULL)
                .put(
                    "actions",
                    JSONArray(
                        listOf("report"),
                    ),
                )
                .toString()
          }
          .getOrDefault(json)

  /** One question's review card with report as its only action. */
  fun reviewCard(json: String): String =
      runCatching {
            JSONObject(json)
                .put(
                    "actions",
                    JSONArray(
                        listOf("report"),
                    ),
                )
                .toString()
          }
          .getOrDefault(json)

  /**
   * A fresh key's question and part: the `cq:` prefix dropped, split at `#`, the part null when
   * there is none.
   */
  fun questionOf(freshKey: String): Pair<String, String?> {
    val key = freshKey.removePrefix("cq:")
    val question = key.substringBefore('#')
    // "cq:abc#2" gives ("abc", "2"). Both "abc" and "abc#" give ("abc", null).
    val sequence = key.substringAfter('#', missingDelimiterValue = "").takeIf { it.isNotEmpty() }
    return question to sequence
  }

  /**
   * The report card's target label from the card's source: the question number when there is one,
   * else the page; `""` when the card has no source or does not parse.
   */
  fun reportLabel(cardJson: String): String =
      runCatching {
            // runCatching is inline, so this return leaves reportLabel directly with "".
            val source = JSONObject(cardJson).optJSONObject("source") ?: return ""
            val book = source.optString("book")
            // A missing key and a JSON null both give no number, and so does an empty string.
            val number = if (source.isNull("number")) null else source.optString("number").ifEmpty { null }
            if (number != null) {
              // A trailing period is dropped, so "12." becomes "12".
              ReportCopy.questionTarget(number.trimEnd('.'), book)
            } else {
              ReportCopy.pageTarget(book, source.optString("page"))
            }
          }
          .getOrDefault("")

  /**
   * A mock's setup-card meta, resolved from its start and end events; null when either is missing.
   */
  fun meta(config: ProductConfig, events: List<LearningEvent>, examId: String): BookMockMeta? {
    // Only the first start and the first end carrying this exam id are used.
    val start = events.filterIsInstance<ExamStartV2>().firstOrNull { it.examId == examId } ?: return null
    val end = events.filterIsInstance<ExamEndEvent>().firstOrNull { it.examId == examId } ?: return null
    return BookMockMeta(
        start.penalty.toBigDecimalOrNull()?.toDouble() ?: 0.0,
        end.reason,
        start.day,
        rulesLine(config, start.rulesRef),
        start.format,
        start.items.size,
    )
  }

  /** The advice penalty basis: the last MCQ session's penalty, else the goal's penalty. */
  fun adviceBasis(events: List<LearningEvent>, goalPenalty: Double): AdviceBasis {
    // This is the last MCQ start across all exams. The flag marks that the basis came from a
    // session rather than from the goal.
    val lastMcq = events.filterIsInstance<ExamStartV2>().lastOrNull { it.format == ExamFormat.MCQ }
    return if (lastMcq != null) {
      AdviceBasis(lastMcq.penalty.toBigDecimalOrNull()?.toDouble() ?: 0.0, true)
    } else {
      AdviceBasis(goalPenalty, false)
    }
  }

  /** The ring's label from the config copy. */
  fun ringLabel(config: ProductConfig, ring: CourseRing): String {
    val key =
        when (ring) {
          CourseRing.MCQ -> "ring.mcq"
          CourseRing.KA_KHA -> "ring.ka-kha"
          CourseRing.GA_WRITTEN -> "ring.ga"
          CourseRing.GHA_PART -> "ring.gha"
        }
    return config.copy(key)
  }

  /** The § line of a cell — from the course model, `""` when unlocatable. */
  fun cellTitle(course: Course, config: ProductConfig, cellId: String): String {
    val cell = course.cell(cellId) ?: return ""
    return "${cell.title} · ${ringLabel(config, cell.ring)}"
  }

  /** The readiness line of the coverage facts. */
  fun readinessLine(c: Coverage): String = ExamText.readinessLine(c)

  /** The [BookReadiness] view narrowed to [Coverage], with the started/repair cell counts. */
  fun coverage(b: BookReadiness, course: Course, derived: Derived): Coverage =
      Coverage(
          startedCells(course, derived, null),
          b.closed,
          b.closable,
          repairCells(course, derived, null),
      )

  /** Closable cells begun (scratch or reopened), optionally of one ring and one topic. */
  fun startedCells(course: Course, derived: Derived, ring: CourseRing?, topicId: String? = null): Int =
      countCells(course, derived, ring, topicId) { it == CellState.SCRATCH || it == CellState.REOPENED }

  /** Closable cells reopened, optionally of one ring and one topic. */
  fun repairCells(course: Course, derived: Derived, ring: CourseRing?, topicId: String? = null): Int =
      countCells(course, derived, ring, topicId) { it == CellState.REOPENED }

  /** Counts the closable, not syllabus-excluded cells whose state passes [pick]. */
  private fun countCells(
      course: Course,
      derived: Derived,
      ring: CourseRing?,
      topicId: String?,
      pick: (CellState?) -> Boolean,
  ): Int {
    var n = 0
    for (topic in course.topicsInOrder) {
      if (topicId != null && topic.topicId != topicId) continue
      val status = derived.topics[topic.topicId]
      for (cell in topic.cells) {
        if (cell.label != CourseCellLabel.CLOSABLE) continue
        if (ring != null && cell.ring != ring) continue
        // Syllabus-excluded cells are skipped before [pick] sees them.
        if (status?.cells?.get(cell.cellId)?.syllabusExcluded == true) continue
        // [pick] gets null when the topic or the cell has no derived status. Neither built-in
        // predicate counts null.
        if (pick(status?.cells?.get(cell.cellId)?.state)) n++
      }
    }
    return n
  }

  fun selfCheckedLine(b: BookReadiness): String = "নিজে মিলিয়ে: ${n(b.selfChecked)}"

  /** The key-support line when some answers were matched from one book only; null otherwise. */
  fun keySupportLine(b: BookReadiness): String? =
      if (b.keySupportOneCloses > 0) {
        "‘পারি’ ${n(b.keySupportOneCloses)}টি টাইপের উত্তর মাত্র একটি বই থেকে মেলানো"
      } else null

  /** The past-question line: no data, no papers for the goal, or the chapter's counts. */
  fun pastLine(p: PastQuestions): String =
      when (p) {
        is PastQuestions.NoData ->
            "প্রশ্নপত্রের হিসাব এখনো নেই"
        is PastQuestions.Counted ->
            if (p.papers == 0) {
              "${p.goalLabel}-এর কোনো প্রশ্নপত্র আমাদের কাছে এখনো নেই"
            } else {
              "এই অধ্যায়ে ${p.goalLabel}-এর ${n(p.questions)}টি আগের প্রশ্ন আছে — " +
                  "আমাদের কাছে থাকা ${n(p.papers)}টি প্রশ্নপত্র থেকে। তুমি ঠিক উত্তর দিয়েছ ${n(p.correct)}টিতে।"
            }
      }

  /** The course topic ids in course order. */
  fun topicIds(course: Course): List<String> = course.topicsInOrder.map { it.topicId }

  /** Whether the supply falls short of the eligible count. */
  fun capped(eligible: Int, supply: Int): Boolean = supply < eligible
}
