/*
 * Grades that one rubric part can get, from its marks.
 */
package com.ixdevia.student.spike.exam

/**
 * CqPartScore gives FULL when marks reach max, PARTIAL when above zero, else NONE.
 */
enum class CqVerdict { FULL, PARTIAL, NONE }
