package com.ixdevia.student.spike.learn.bookdata

/**
 * Line lookup over the loaded line index, falling back to [extra];
 * page and stub lookup by page id.
 */
class LoadedLineSource(
    private val lineIndex: HashMap<LineRef, Line>,
    private val extra: Map<LineRef, Line>,
    private val pagesById: Map<String, Page>,
    private val stubMap: Map<String, PageStub>,
) : LineSource {
    /**
     * The loaded index wins when both maps hold a ref; extra is read only on a miss, and null
     * comes back when neither has it.
     */
    override fun line(ref: LineRef): Line? = lineIndex[ref] ?: extra[ref]
    override fun page(pageId: String): Page? = pagesById[pageId]
    override fun stub(pageId: String): PageStub? = stubMap[pageId]
}
