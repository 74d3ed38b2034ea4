package com.ixdevia.student.spike.ask

/** 引用片段：head 標題、text 內文，before / after / go 為選填。 */
data class AskQuote(val head: String, val text: String, val before: String? = null, val after: String? = null,
                    val go: String? = null, val static: Boolean = false)
