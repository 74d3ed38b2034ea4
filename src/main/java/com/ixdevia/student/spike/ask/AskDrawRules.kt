package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper

/**
 * The drawing scheme's standing rules, as PURE functions.
 */
object AskDrawRules {

    /**
     * Whether a follow-up is to be sent: true when the thread's history for
     * this turn is not empty.
     */
    fun followUp(t: AskThread, i: Int, insights: Boolean): Boolean =
        AskThreadRules.history(t, i, true, insights).isNotEmpty()

    /**
     * A question is kept when it is not a follow-up, or when it asks for a picture.
     */
    fun keeps(question: String, followUp: Boolean): Boolean =
        !followUp || PictureWords.asks(question)

    /** The SUBJECT a paper id draws from. Higher Mathematics papers map to the
     *  "hm-" subjects ("paper-higher-math-vol2" is the "hm-vol2" subject). */
    fun subjectOf(paperId: String?): String? {
        // Examples: " paper-higher-math-vol2 " becomes "hm-vol2", and an id without "paper-"
        // passes through unchanged. The higher-math prefix is only looked for after "paper-" has
        // been stripped.
        val body = paperId?.trim()?.removePrefix("paper-") ?: return null
        // A blank id, or "paper-" alone, has no subject.
        if (body.isEmpty()) return null
        return if (body.startsWith("higher-math-"))
            "hm-" + body.removePrefix("higher-math-") else body
    }

    /**
     * Whether drawing is possible at all: the capability must be usable and
     * cover this subject.
     */
    fun canDraw(cap: AskScenesCap, subject: String?): Boolean =
        cap.usable && subject != null && subject in cap.subjects

    /**
     * The draw chip: shown when drawing is possible, the thread is not capped,
     * and the last turn is an OK, answered, non-brief reply with no drawing,
     * unless the thread declined a drawing or one of the last two turns
     * already asked for a picture.
     */
    fun pictureChip(t: AskThread, canDraw: Boolean): Boolean {
        if (!canDraw || AskThreadRules.capped(t)) return false
        val last = t.turns.lastOrNull() ?: return false
        // A turn that is still waiting for its reply never shows the chip.
        val reply = last.reply ?: return false
        if (last.st != TurnState.Ok || reply.kind != ReplyKind.Answered ||
            reply.brief || reply.drawing != null
        ) return false
        // A thread that declined a drawing never grows the chip.
        if (declined(t)) return false
        // A recent turn that already asked for a picture also hides it.
        val recentAsk = t.turns.takeLast(2).any { PictureWords.asks(it.q) }
        if (recentAsk) return false
        return true
    }

    /**
     * True when a turn's reply said "none" for the drawing, and that turn is
     * either the first answered turn or one that asked for a picture.
     */
    fun declined(t: AskThread): Boolean {
        // This is -1 when no turn is an OK answer; then only turns that asked for a picture can
        // count as declined.
        val opening = t.turns.indexOfFirst { it.st == TurnState.Ok && it.reply?.kind == ReplyKind.Answered }
        return t.turns.withIndex().any { (i, r) ->
            r.reply?.drawOutcome == "none" && (i == opening || PictureWords.asks(r.q))
        }
    }

    /**
     * True when the question asked for a picture, the reply was answered, and
     * its drawing was dropped.
     */
    fun noPicture(q: String, r: StoredReply): Boolean =
        r.answered && r.drawing == null && r.drawOutcome == "dropped" && PictureWords.asks(q)
}

/**
 * The draw subject for an entry opening: the subject of its paper. A Line
 * entry resolves its first anchor ref; a Question entry its first asked-about
 * ref. Without a paper it falls back to the key's book; any failure yields
 * null.
 */
internal fun drawSubjectOf(
    papers: List<LoadedPaper>,
    key: AskThreadKey,
    about: List<LineRef>,
    topicId: String?,
): String? = runCatching {
    // Any exception while resolving, such as a bad ref or a missing map, makes the whole lookup
    // return null.
    val shelf = AskShelf(papers)
    // Unparseable refs and refs without a stub are skipped, and the first one that resolves wins.
    // If no branch finds a paper, the paper of the key's book is used.
    val paper = when (key) {
        is AskThreadKey.Line -> key.refs.asSequence()
            .mapNotNull { LineRef.parse(it)?.let { ref -> shelf.stub(ref.pageId)?.first } }
            .firstOrNull()
        is AskThreadKey.Question -> about.asSequence()
            .mapNotNull { shelf.stub(it.pageId)?.first }
            .firstOrNull()
        is AskThreadKey.Topic -> {
            // A Topic thread's paper is the first one whose topic map holds the node.
            val id = key.topicId ?: topicId
            // The key's own topic id takes precedence over the passed one.
            if (id != null)
                papers.firstOrNull { it.paper.topicMap.node(id) != null }
            else null
        }
    } ?: key.bookId?.let { shelf.paperOfBook(it) }
    AskDrawRules.subjectOf(paper?.paper?.topicMap?.paperId)
}.getOrNull()
