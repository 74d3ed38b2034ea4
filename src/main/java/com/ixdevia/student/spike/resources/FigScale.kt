package com.ixdevia.student.spike.resources

/**
 * 嵌入图尺寸：base 与 now 两个可变值。
 */
internal class FigScale {
    /**
     * Both values start at 0f until a caller assigns them.
     */
    var base = 0f

    var now = 0f
}
