/*
 * Sealed set of paper states; Available, Incomplete and UpdateAvailable carry a byte count, and
 * Downloading carries its DownloadRun.
 */
package com.ixdevia.student.spike.book

sealed interface PaperStatus {
    data class Available(val bytes: Long) : PaperStatus
    data class Downloading(val run: DownloadRun) : PaperStatus
    data object Installed : PaperStatus
    data class Incomplete(val bytes: Long) : PaperStatus
    data class UpdateAvailable(val bytes: Long) : PaperStatus
    data object Unavailable : PaperStatus
}
