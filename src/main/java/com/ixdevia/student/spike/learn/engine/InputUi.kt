/*
 * Input UI is either absent or a choice list with optional selection.
 */
package com.ixdevia.student.spike.learn.engine

/** 输入 UI 状态。 */
sealed interface InputUi {
    data object None : InputUi
    data class Choice(val optionIds: List<String>, val selected: String?) : InputUi
}
