package com.ixdevia.student.spike.learn.course

/**
 * 섹션 blocks 의 원본 JSON. 구조를 고치지 않고 문자열 그대로 감싼다.
 */
@JvmInline
value class Blocks(val json: String)
