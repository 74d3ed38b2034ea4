/*
 * Lists the five states a part can be in, from Waiting to Skipped.
 */
package com.ixdevia.student.spike.book

enum class PartState {
    Waiting, Active, Done, Failed, Skipped,
}
