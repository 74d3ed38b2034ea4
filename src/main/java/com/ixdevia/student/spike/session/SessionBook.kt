package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.FeedbackAction
import com.ixdevia.student.spike.learn.engine.SelfCheckStage
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.report.ReportKind

/** The report kinds in display order; the answer kind leads when the
 *  prompt is about an answer, the text kind leads otherwise. */
fun sessionReportKinds(answerPrompt: Boolean): List<ReportKind> =
    if (answerPrompt) listOf(ReportKind.Answer, ReportKind.Text, ReportKind.Other)
    else listOf(ReportKind.Text, ReportKind.Answer, ReportKind.Other)

/** Strips a leading `cq:` from the fresh key and splits the rest at the
 *  first '#' into a target and an optional tail. */
fun reportTargetOf(freshKey: String): Pair<String, String?> {
    val body = freshKey.removePrefix("cq:")
    // Only the first '#' splits: "cq:a#b#c" gives ("a", "b#c"), "cq:a" gives ("a", null), and "a#"
    // gives an empty tail rather than null.
    val hash = body.indexOf('#')
    if (hash < 0) return body to null
    return body.substring(0, hash) to body.substring(hash + 1)
}

/** Builds the self-check plan from the view: the part name for multi-part
 *  (boss) checks, and the labels and visibility of the check's controls. */
fun selfCheckPlan(v: SessionView.SelfCheck): SelfCheckPlan {
  // Both part fields must be set; either one alone is treated as a plain check.
  val isBoss = v.bossPart != null && v.bossParts != null
  // The part number is 1-based and the display index is 0-based, floored at 0: part 2 gives 1, and
  // part 0 or none gives 0.
  val displayPart = ((v.bossPart ?: 1) - 1).coerceAtLeast(0)
  val partCount = v.bossParts ?: 0
  val partName = if (isBoss)
    // The level name's text before " · " wins; a blank or missing name falls back to a part
    // letter.
    v.levelName?.substringBefore(" · ")?.takeIf { it.isNotBlank() } ?: partLetter(displayPart)
  else null
  val revealed = v.stage == SelfCheckStage.Revealed
  // A revealed plain check with no confidence recorded is capped, which hides the check controls.
  val selfCapped = revealed && v.confidence == null && !isBoss
  // Part 2 of 3 gives index 1 < 2, so it has a next part; part 3 of 3 has none.
  val hasNext = isBoss && displayPart < partCount - 1
  val ready = when {
    revealed -> null
    // This relies on partName being set whenever isBoss is true.
    isBoss -> SessionCopy.selfWritePart(partName!!)
    else -> "খাতায় উত্তর লেখো, তারপর মিলিয়ে দেখো"
  }
  val showLabel = if (isBoss) "এই অংশ পারছি না" else "জানি না"
  val showVisible = !revealed
  val showQuery = when {
    !hasNext -> "উত্তর দেখাও"
    else -> "পরের অংশ"
  }
  val checkVisible = revealed && !selfCapped
  val checkQuery = if (isBoss) SessionCopy.markGroupPart(partName!!)
  else "তোমার উত্তর বইয়ের সাথে কতটা মিলেছে"
  val missedQuery = if (isBoss) SessionCopy.markGroupShortPart(partName!!)
  else "কতটা মিলেছে?"
  val saidBefore = if (revealed) v.confidence?.let { SessionCopy.saidBefore(it == Confidence.SURE) } else null
  // A hint is offered only before reveal on plain checks with hints left; with 1 of 3 shown, the
  // link offers hint 2 of 3.
  val hintLabel = if (!revealed && !isBoss && v.hintsShown < v.hintsTotal)
    SessionCopy.hintLink(v.hintsShown + 1, v.hintsTotal) else null
  return SelfCheckPlan(
    v.stage,
    isBoss, partName, selfCapped,
    ready,
    showLabel,
    showVisible,
    showQuery,
    checkVisible,
    checkQuery,
    missedQuery,
    saidBefore,
    selfCapped,
    hintLabel,
  )
}

/** Help links for a self-check: skip, the hint when one is offered, and
 *  ask when allowed. */
fun selfHelpPlan(plan: SelfCheckPlan, askAllowed: Boolean): HelpPlan {
  // Items keep the order skip, hint, ask, and absent ones are dropped.
  val items = listOf<HelpItem?>(
    HelpItem(HelpKind.Skip, plan.skipLabel, "self-skip", "ভুল ধরা হবে না"),
    plan.hintLabel?.let { HelpItem(HelpKind.Hint, it, "self-hint", "(সাহায্যে গোনা হবে)") },
    if (!askAllowed) null else
      HelpItem(HelpKind.Ask, "প্রশ্ন করো", "session-ask", "(এই উত্তর সাহায্যে গোনা হবে)"),
  ).filterNotNull()
  return HelpPlan(items)
}

/**
 * A card with no fresh key puts the text "null" in the key.
 */
fun selfCheckKey(v: SessionView.SelfCheck): String =
    "sc|${v.header.done}|${v.header.inserted}|${v.header.patternId}|${SessionCards.freshKey(v.cardJson)}"

/** Assigns each feedback action a slot: the try-now example (else the first
 *  Next, else the first action) is primary; a report is prominent; teaching,
 *  topic and other-book actions are links; the rest are secondary. An empty
 *  list gets a single Next. */
fun bookFeedbackSlots(actions: List<FeedbackAction>): List<Pair<FeedbackAction, FeedbackSlot>> {
  val feedback = actions.ifEmpty { listOf(FeedbackAction.Next("পরেরটা")) }
  // The first match wins when several candidates are present.
  val primary = feedback.firstOrNull { it == FeedbackAction.ExampleTryNow }
      ?: feedback.firstOrNull { it is FeedbackAction.Next } ?: feedback.first()
  return feedback.map { action ->
    val slot = when {
      // This is an identity check, so among equal duplicate instances only the chosen one is
      // primary.
      action === primary -> FeedbackSlot.Primary
      action is FeedbackAction.ReportAnswer -> FeedbackSlot.Prominent
      action == FeedbackAction.SolutionNext -> FeedbackSlot.Secondary
      action is FeedbackAction.OpenTeaching || action is FeedbackAction.ReadTopic ||
          action is FeedbackAction.OtherBooks -> FeedbackSlot.Link
      else -> FeedbackSlot.Secondary
    }
    action to slot
  }
}
