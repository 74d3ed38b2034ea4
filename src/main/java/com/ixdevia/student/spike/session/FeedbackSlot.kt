/*
 * Declares an enum of four constants with no fields or methods of its own.
 */
package com.ixdevia.student.spike.session

enum class FeedbackSlot { Primary, Secondary, Link, Prominent }
