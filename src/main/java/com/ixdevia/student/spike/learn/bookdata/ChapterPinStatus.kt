/*
 * Defines the three pin states a chapter can have, with no data attached to any of them.
 */
package com.ixdevia.student.spike.learn.bookdata

enum class ChapterPinStatus {
    OK,
    DISABLED,
    MISSING,
}
