package com.ixdevia.student.spike.learn.course

/**
 * 학습 경로 컨텐츠 모드. NONE = 컨텐츠 없음, BOOK = 교재 기반.
 */
enum class ContentMode { NONE, BOOK }
