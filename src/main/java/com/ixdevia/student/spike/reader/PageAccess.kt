/*
 * Names the five access states a page can have.
 */
package com.ixdevia.student.spike.reader

enum class PageAccess { TEXT, EXCERPT_LINES, EXPIRED, REFERENCE_ONLY, STUB }
