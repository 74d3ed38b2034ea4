package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.Occurrence
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.bookdata.SearchKey
import kotlin.math.ln

/** Ask「搜书」的索引：一份镜像内用户**可见**的每一行书文 = 一个 BM25 文档，跨全部已装书。
 *  “可见”= 所在页 ref 可达、不是题内答案/解析行、且该本书 textDisplay 不是 reference-only。
 *  另加「item」文档（一个 item 的合题行）与「题」文档：跨本同一 canonicalQuestionId 只取主入选那一本的内容。
 *  检索 = [SearchKey] 分词后的 BM25。
 *
 *  docs 只在构造时建一次，[search] 无副作用。*/
class BookAskIndex(
    papers: List<LoadedPaper>,
) {

    /** 一个可检索文档：一行书文 / 一个 item / 一道题。 */
    private class Doc(
        val kind: AskKind,
        val ref: String,               // line ref（AskKind.LINE）| "cq:" + canonicalQuestionId（AskKind.QUESTION）| itemId（AskKind.ITEM）
        val canonicalQuestionId: String?, // 仅 AskKind.QUESTION 有值，用于排除"已问过的那道题"；其它 kind = null
        val bookId: String,            // 文档所在书
        val pageId: String,            // 文档所在页（题文档取首个题干/材料行的页，缺省为空串）
        val tf: Map<String, Int>,      // 词频（SearchKey.tokens）
        val len: Int,                  // token 总数（BM25 length norm 用）
    )

    private val docs: ArrayList<Doc> = ArrayList()
    /** 文档频（每词被几个 doc 出现过）—— BM25 IDF 输入。 */
    private val df: HashMap<String, Int> = HashMap()
    /** 平均文档长度（BM25 length norm 基准）。构造时算一次。 */
    private val avgLen: Double

    init {
        // 去重 by line.ref：同一物理行只索引一次。
        val seen = HashSet<String>()
        // item 文档按 itemId 去重（跨全部 paper）。
        val seenItemId = HashSet<String>()
        // 题文档也按 canonicalQuestionId 去重：跨本同一道题只留主入选那一本的内容。
        val seenCq = HashSet<String>()

        for (p in papers) {
            val data = p.paper

            // 题内答案/解析 ref（keyLine、answer、solution 及小题的 answer、solution）：这些行不作 line 文档索引。
            val occRefs = HashSet<LineRef>()
            for (o in data.bank.occurrences.values) {
                o.keyLine?.let { occRefs.add(it) }
                occRefs += o.answer
                occRefs += o.solution
                for (part in o.parts) {
                    occRefs += part.answer
                    occRefs += part.solution
                }
            }

            // **仅遍 ref 可达的页**：item 行、section 起止、题干/材料行、board 阅读目标所在的页。
            val reachable = LinkedHashSet<String>()
            for (item in data.items.values) {
                for (ref in item.lines) reachable.add(ref.pageId)
            }
            for (s in p.index.sections) {
                reachable.add(s.from.pageId)
                reachable.add(s.to.pageId)
            }
            for (o in data.bank.occurrences.values) {
                for (ref in o.stem + o.stimulus) reachable.add(ref.pageId)
            }
            for (board in p.index.boards) {
                for (target in board.read) reachable.add(target.firstLineRef.pageId)
            }

            // 1) Line 文档：一行用户可见的书文（跳过 answer-key 行与题内答案/解析行）。
            for (pid in reachable) {
                val page = data.lines.page(pid) ?: continue
                if (!textAllowed(data, page.stub.bookId)) continue
                for (l in page.lines) {
                    if (l.unit == "answer-key") continue
                    if (l.ref in occRefs) continue // 题内答案/解析行
                    // The seen set spans all papers, so a line ref shared by several papers is
                    // indexed under the first paper's book and page in list order.
                    if (!seen.add(l.ref.value)) continue // 同物理行只进第一处文档
                    add(
                        AskKind.LINE, l.ref.value, null, page.stub.bookId, pid,
                        SearchKey.nfcPlain(l.runs),
                    )
                }
            }

            // 2) Item 文档：一个 item 的合题行；page = item.lines.first().pageId。
            for (item in data.items.values) {
                if (!textAllowed(data, item.chapter.bookId)) continue
                if (!seenItemId.add(item.itemId)) continue
                // Refs that don't resolve are dropped. The page still comes from the first ref
                // even when that line itself didn't resolve.
                val itemLines = item.lines.mapNotNull { data.lines.line(it) }
                if (itemLines.isEmpty()) continue
                add(
                    AskKind.ITEM, item.itemId, null, item.chapter.bookId,
                    item.lines.first().pageId,
                    SearchKey.nfcPlainLines(itemLines),
                )
            }

            // 3) Question 文档：按 canonicalQuestionId group，只取 crossBookDisplay = "full" 的候选，
            //    主入选 = nctb 优先、再 rank、再 occurrenceId 升序；内容 = 材料 + 题干 + 选项 + 小题行。
            val byCanonical = data.bank.occurrences.values.groupBy { it.canonicalQuestionId }
            for ((cq, occs) in byCanonical) {
                val primary = occs
                    .filter { data.books[it.bookId]?.rights?.crossBookDisplay == "full" }
                    .sortedWith(compareBy<Occurrence> {
                        // Sort key is nctb role first, then rank (a book with no rank sorts last),
                        // then occurrenceId. This makes the primary independent of map iteration
                        // order.
                        if (data.books[it.bookId]?.role == "nctb") 0 else 1
                    }
                        .thenBy { data.books[it.bookId]?.rank ?: Int.MAX_VALUE }
                        .thenBy { it.occurrenceId })
                    .firstOrNull() ?: continue
                // The cq is marked seen only after a "full" primary is found, so a paper with no
                // "full" candidate leaves the cq open for a later paper. Once marked, earlier
                // papers in list order win, even over a better-ranked primary found later.
                if (!seenCq.add(cq)) continue // 同一 canonical 已索引过
                val qRefs = (
                    primary.stimulus + primary.stem +
                        primary.options.flatMap { it.lines } + primary.parts.flatMap { it.lines }
                    ).mapNotNull { data.lines.line(it) }
                if (qRefs.isEmpty()) continue
                add(
                    AskKind.QUESTION, "cq:$cq", cq,
                    primary.bookId,
                    (primary.stem + primary.stimulus).firstOrNull()?.pageId.orEmpty(),
                    SearchKey.nfcPlainLines(qRefs),
                )
            }
        }

        // A fallback of 1.0 avoids dividing by zero. search returns early on an empty index
        // anyway.
        avgLen = if (docs.isEmpty()) 1.0 else docs.sumOf { it.len }.toDouble() / docs.size
    }

    private fun textAllowed(data: PaperData, bookId: String): Boolean {
        // A book absent from data.books counts as not allowed.
        val rights = data.books[bookId]?.rights ?: return false
        return rights.textDisplay != "reference-only"
    }

    private fun add(kind: AskKind, ref: String, cq: String?, bookId: String, pageId: String, text: String) {
        val tokens = SearchKey.tokens(text).map { it.text }
        // Text with no tokens adds no doc and leaves df untouched, so N and df stay consistent.
        if (tokens.isEmpty()) return
        val tf = HashMap<String, Int>()
        for (t in tokens) tf[t] = (tf[t] ?: 0) + 1
        // 每词各算 document freq 一次（doc 自身 distinct 词集）
        for (k in tf.keys) df[k] = (df[k] ?: 0) + 1
        docs.add(Doc(kind, ref, cq, bookId, pageId, tf, tokens.size))
    }

    /** 不按 kind / 书 / 页过滤的检索。 */
    fun search(
        text: String,
        exclude: Set<String>,
        limit: Int = 20,
    ): List<com.ixdevia.student.spike.learn.book.BookAskHit> =
        search(text, exclude, limit) { _, _, _ -> true }

    /** 检索：query 分词 → BM25 打分 → 剔除 [exclude]（已问过的行/题）→ 取 limit 条命中。
     *  score > 0.0 的文档进候选；并列时按 (kind.ordinal, ref) 升序，结果可复现。
     *
     *  [accept] 按 kind / bookId / pageId 过滤文档：返回 false 者不进候选。 */
    fun search(
        text: String,
        exclude: Set<String>,
        limit: Int,
        accept: (kind: AskKind, bookId: String, pageId: String) -> Boolean,
    ): List<com.ixdevia.student.spike.learn.book.BookAskHit> {
        val qTokens = SearchKey.tokens(text).map { it.text }
        if (qTokens.isEmpty() || docs.isEmpty()) return emptyList()
        // exclude 里的 "cq:" 前缀去掉、"#" 之后截掉，统规到原始 canonical qid 比对题文档。
        val cqNorm = exclude.mapTo(HashSet()) { it.removePrefix("cq:").substringBefore('#') }
        val N = docs.size.toDouble()
        val scored = ArrayList<Pair<Long, Doc>>()
        for (doc in docs) {
            if (doc.ref in exclude) continue
            if (!accept(doc.kind, doc.bookId, doc.pageId)) continue
            if (doc.kind == AskKind.QUESTION && doc.canonicalQuestionId in cqNorm) continue
            var score = 0.0
            for (t in qTokens) {
                val f = doc.tf[t] ?: continue
                val dft = df[t]?.toDouble() ?: 0.0
                // BM25 IDF：log(1 + (N - dft + 0.5)/(dft + 0.5))  (Robertson-Sparck Jones)
                val idf = ln((N - dft + 0.5) / (dft + 0.5) + 1.0)
                val tfd = f.toDouble()
                // Example: when len equals avgLen, norm = K1 = 1.2. With tf=1 the term adds
                // 2.2/2.2 = 1.0 × idf.
                val norm = (doc.len * B / avgLen + (1.0 - B)) * K1
                score += idf * ((K1 + 1.0) * tfd) / (tfd + norm)
            }
            // Because idf is always positive, a score of zero or less means no query token matched
            // this doc.
            if (score <= 0.0) continue
            // Scores are stored as Long in 1e-9 units, so near-equal floats compare equal and fall
            // through to the kind/ref tie-break.
            scored.add(Pair(Math.round(score * 1e9), doc)) // 取整到 1e-9，免浮点噪声影响排序
        }
        // 排序：score 降 → kind 升 → ref 升
        val ordered = scored.sortedWith(
            compareByDescending<Pair<Long, Doc>> { it.first }
                .thenBy { it.second.kind.ordinal }
                .thenBy { it.second.ref },
        )
        // The returned score is the rounded value, not the raw float.
        return ordered.take(limit).map { (scaledLong, doc) ->
            com.ixdevia.student.spike.learn.book.BookAskHit(
                ref = doc.ref,
                kind = doc.kind,
                pageId = doc.pageId,
                bookId = doc.bookId,
                score = scaledLong / 1e9,
            )
        }
    }

    /** 已索引的文档数。 */
    val size: Int get() = docs.size

    private companion object {
        const val K1 = 1.2          // BM25 term freq saturation
        const val B = 0.75          // BM25 length norm
    }
}
