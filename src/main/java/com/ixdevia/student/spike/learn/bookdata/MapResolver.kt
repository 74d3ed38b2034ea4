/*
 * Resolves how a line reference migrates across revisions and editions, and maps occurrence ids to
 * canonical ids. The two has-map checks default to true. IDENTITY answers every migration with
 * Same, passes ids through unchanged and reports no maps, which separates "unchanged by a mapping"
 * from "no mapping at all".
 */
package com.ixdevia.student.spike.learn.bookdata

/** 跨版迁移解析器。 */
interface MapResolver {
    /** 本行自 [fromRevision] 版起的迁移结果。 */
    fun line(
        ref: LineRef,
        fromRevision: Int,
    ): LineMigration

    /** 本行迁往 [toEditionId] 版的结果。 */
    fun edition(
        ref: LineRef,
        toEditionId: String,
    ): LineMigration

    /** 任一 occurrence 的 id → canonical id。 */
    fun canonical(
        id: String,
        keyOccurrenceId: String?,
    ): String

    /** 本解析器是否有该页的行映射。 */
    fun hasLineMap(pageId: String): Boolean = true

    /** 是否注册过目标版的映射。 */
    fun hasEditionMap(toEditionId: String): Boolean = true

    companion object {
        /** 零映射：一切恒等，canonical 直通。 */
        val IDENTITY: MapResolver =
            object : MapResolver {
                override fun line(
                    ref: LineRef,
                    fromRevision: Int,
                ): LineMigration = LineMigration.Same(ref)

                override fun edition(
                    ref: LineRef,
                    toEditionId: String,
                ): LineMigration = LineMigration.Same(ref)

                // keyOccurrenceId is ignored, and the given id comes back unchanged.
                override fun canonical(
                    id: String,
                    keyOccurrenceId: String?,
                ) = id

                // 零映射没有任何映射依据。
                override fun hasLineMap(pageId: String) = false

                override fun hasEditionMap(toEditionId: String) = false
            }
    }
}
