package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.Run
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.text.bnDigits

import java.util.Objects

/** The selected paper's resources overlaid with the download map, the media storage
 *  snapshot and the learner's settings. */
class ResScope(
  val paperId: String,
  val set: ResourceSet?,
  val views: List<ResView>,
  val progress: Map<String, ResProgress>,
  val downloads: Map<String, DlState>,
  /** This phone's media storage snapshot; the offline checks read it. */
  val media: List<MediaEntry>,
  val net: Net,
  val settings: ResSettings,
  /** Occurrences the learner revealed the answer of. */
  val shown: Set<String>,
  /** The whole library, for locating a line by ref. */
  val papers: List<LoadedPaper>,
) {
  /**
   * Built once, so every offline check is a set lookup.
   */
  private val onPhoneShas: Set<String> = media.map { it.sha }.toSet()

  /** Changes with the set, the settings, or any view's spot sizes, face or spot locks. */
  val key: Int = Objects.hash(
    set?.setId,
    settings,
    views.map { v -> listOf(v.id, v.spots.map { it.refs.size }, face(v), v.spots.map { s -> if (s.gate != null) locked(v, s) else null }) }
  )

  fun view(id: String): ResView? = views.firstOrNull { it.id == id }

  /** A spot is locked while its gate's occurrence is not shown; without a spot the
   *  view's own lock rule applies. */
  fun locked(v: ResView, s: ResSpot? = null): Boolean =
    if (s != null) s.gate?.let { it.occurrenceId !in shown } == true
    else ResourceUi.locked(v, shown)

  /** The face the view shows. */
  fun face(v: ResView, s: ResSpot? = null): ResFace = ResourceFaces.of(
    v, progress[v.id], locked(v, s), onPhone(v.res), download(v.res), net,
  )

  fun done(v: ResView): Boolean = ResProgressRules.state(v.res, progress[v.id]) == ResState.DONE

  /** The tallest rendition stored on the phone, or null. */
  fun localVideo(r: Res): VideoFile? {
    val payload = r.payload as? ResPayload.Video ?: return null
    // Renditions are tried tallest first. A missing file list means no local video.
    return (payload.files ?: emptyList()).sortedByDescending { it.height }.firstOrNull { it.sha256 in onPhoneShas }
  }

  /** Whether the resource's media is stored on this phone. */
  fun onPhone(r: Res): Boolean = when (val p = r.payload) {
    is ResPayload.Video -> localVideo(r) != null
    is ResPayload.HtmlSim -> p.sha256 in onPhoneShas
    else -> false
  }

  fun has(sha: String): Boolean = sha in onPhoneShas

  /**
   * The first of the resource's hashes that has a download entry decides the state.
   */
  fun download(r: Res): DlState? = ResourceGraph.shas(r).firstNotNullOfOrNull { downloads[it] }

  /** A line by ref, across papers until found. */
  fun line(ref: LineRef): Line? = papers.firstNotNullOfOrNull { it.paper.lines.line(ref) }

  /** The printed page label of the first ref and its quoted line number, digits in
   *  Bengali. For a span ending on the same page, the end's line number is quoted too. */
  fun place(refs: List<LineRef>): Pair<String, String>? {
    val first = refs.firstOrNull() ?: return null
    // This is safe because firstOrNull above already returned when refs is empty.
    val last = refs.last()
    val p = papers.firstOrNull { it.paper.lines.stub(first.pageId) != null } ?: return null
    val stub = p.paper.lines.stub(first.pageId) ?: return null
    val lines = p.paper.lines.page(first.pageId)?.lines?.sortedBy { it.order }?.map { it.ref }.orEmpty()
    val eng1 = lines.indexOf(first) + 1
    // A span that ends on another page yields 0 here, so only the first line's number is quoted.
    val eng2 = if (last.pageId == first.pageId) lines.indexOf(last) + 1 else 0
    val nums = when {
      // indexOf gives -1 for a ref missing from its page, so eng1 is 0 and no line number is
      // quoted.
      eng1 <= 0 -> ""
      // A range is quoted only when the end lies after the start on the same page. A span from the
      // 3rd to the 5th line of a page gives "৩" and "৫". A span within one line, or an end not
      // found, falls back to the single line.
      eng2 > eng1 -> ResourceCopy.quoteLines(bnDigits(eng1.toString()), bnDigits(eng2.toString()))
      else -> ResourceCopy.quoteLine(bnDigits(eng1.toString()))
    }
    return bnDigits(stub.printedLabel) to nums
  }

  /** The place as one label; without line numbers the trailing separator is trimmed. */
  fun placeLabel(refs: List<LineRef>): String? = place(refs)?.let { (pg, nums) ->
    if (nums.isEmpty()) ResourceCopy.quotePageLines(pg, "").trimEnd(' ', '·') else ResourceCopy.quotePageLines(pg, nums)
  }

  /** A line's text: text runs as is, math as LaTeX, breaks as spaces; precomposed,
   *  trimmed and cut to 160 characters. */
  fun lineText(ref: LineRef): String? {
    val runs = line(ref)?.runs ?: return null
    val joined = runs.joinToString("") {
      when (it) {
        is Run.Text -> it.text
        is Run.Math -> it.latex
        // A space keeps words on either side of a break from running together.
        Run.Break -> " "
      }
    }
    // Precomposing before the cut means the 160 limit counts composed letters. Trimming first
    // keeps leading spaces from using up the limit.
    return precompose(joined).trim().take(160)
  }

  /** The first topic, from [id] up through at most six levels of parents, that a view
   *  is listed in. Null if none. */
  fun listTopic(id: String?): String? =
    generateSequence(id) { papers.firstNotNullOfOrNull { p -> p.paper.topicMap.node(it) }?.parentId }
      .take(6).firstOrNull { c -> views.any { c in it.listedIn } }

  fun lineSpot(v: ResView): ResSpot? = v.spots.firstOrNull { it.lines }

  companion object {
    /** Replaces the decomposed nukta forms of য়, ড় and ঢ় with their precomposed letters. */
    fun precompose(s: String): String = s
      .replace("\u09AF\u09BC", "\u09DF").replace("\u09A1\u09BC", "\u09DC").replace("\u09A2\u09BC", "\u09DD")

    /** The occurrence ids of the answer-shown events. */
    fun shownOf(events: List<Any>): Set<String> =
      events.filterIsInstance<AnswerShownEvent>().mapNotNull { it.occurrenceId }.toSet()
  }
}
