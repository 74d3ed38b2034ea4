package com.ixdevia.student.spike.learn.book

/** 卡片面板的视图状态：色调、标题、可选正文及 verdict 标记。 */
data class CardPanel(val tone: String, val title: String, val body: String?, val verdict: Boolean = false)
