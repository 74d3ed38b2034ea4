/*
 * Lists the three connection values a shelf can report; the enum carries no behaviour of its own.
 */
package com.ixdevia.student.spike.book

enum class ShelfConnection {
    Live,

    Cached,

    Installed,
}
