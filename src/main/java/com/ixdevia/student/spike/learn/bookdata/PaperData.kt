/*
 * Bundles everything loaded for one paper; three properties start empty or null and only this
 * module can set them later.
 */
package com.ixdevia.student.spike.learn.bookdata

/** Everything loaded for one paper. */
class PaperData(
    val releaseId: String,
    val channel: String,
    val requires: List<String>,
    val topicMap: TopicMap,
    val vocab: Vocab,
    val books: Map<String, Book>,
    val bank: QuestionBank,
    val examPapers: List<ExamPaper>?,
    val topicIndex: Map<String, TopicPage>,
    val stubs: Map<String, PageStub>,
    val items: Map<String, Item>,
    val lines: LineSource,
    val openIssues: List<OpenIssue>,
    val answerKeys: List<AnswerKeyCheck>,
    val intendedUntil: String?,
) {
    /**
     * Read from topicMap on every access, so it always matches it.
     */
    val paperId: String get() = topicMap.paperId

    /**
     * Stays empty until code in this module assigns it after construction.
     */
    var corePins: List<ProductPin> = emptyList()
        internal set
    /**
     * Stays null until delivered files are assigned.
     */
    var delivered: DeliveredFiles? = null
        internal set
    var aiAnswers: Map<String, AiAnswer> = emptyMap()
        internal set
}
