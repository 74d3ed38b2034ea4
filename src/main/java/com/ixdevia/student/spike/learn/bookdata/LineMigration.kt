package com.ixdevia.student.spike.learn.bookdata

/** [MapResolver.line] 的行级迁移裁决。 */
sealed interface LineMigration {

    /** 恒等。 */
    data class Same(
        val ref: LineRef,
    ) : LineMigration

    /** 跨版改文。 */
    data class Changed(
        val refs: List<LineRef>,
    ) : LineMigration

    /** 跨版拆分。 */
    data class Split(
        val refs: List<LineRef>,
    ) : LineMigration

    /** 跨版并入。 */
    data class Merged(
        val ref: LineRef,
    ) : LineMigration

    /** 跨版搬家。 */
    data class Moved(
        val ref: LineRef,
    ) : LineMigration

    /** 跨版删除。 */
    data object Removed : LineMigration

    /** 无法解析。 */
    data object Unresolved : LineMigration
}
