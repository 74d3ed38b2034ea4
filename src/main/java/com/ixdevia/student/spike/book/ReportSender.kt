package com.ixdevia.student.spike.book

import android.content.Context
import com.ixdevia.student.spike.delivery.ContentHttpException
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.store.Report
import com.ixdevia.student.spike.learn.store.ReportOutbox
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends queued [Report]s and clears them from the outbox only once they have been
 * **acknowledged**.
 *
 * The posting itself is the injected `sender`, so the acknowledge-then-clear rule below does not
 * depend on the real client.
 *
 * A failed send NEVER clears the queue: the next [sendPending] just tries again.
 */
object ReportSender {

    /**
     * queued is what stays in the outbox after this pass; failed is true only when the post threw
     * an HTTP or I/O error.
     */
    data class Result(val sent: Int, val queued: Int, val failed: Boolean)

    /**
     * Two concurrent sends would each read the same queue, both send it, and the later
     * `markSent` could prune a report the *other* send drained — so they must not interleave.
     * A [Mutex] (non-reentrant) serialises the whole read → post → mark pass, so [send] must not
     * call [sendPending].
     */
    private val mutex = Mutex()

    /**
     * Send this [outbox]'s pending reports through [sender] (which posts the batch and returns the
     * report ids that were acknowledged) and clear only what was acknowledged.
     *
     * @param sender the call that posts the reports, or `null` when there is nothing to send
     * through; the queue is then left as it is.
     */
    suspend fun send(
        outbox: ReportOutbox,
        sender: (suspend (List<Report>) -> List<String>)?,
    ): Result = mutex.withLock {
        val queued = outbox.queued()
        /**
         * Nothing is posted here, and this does not count as a failure.
         */
        if (sender == null || queued.isEmpty()) {
            return@withLock Result(sent = 0, queued = queued.size, failed = false)
        }
        val acknowledged = try {
            sender(queued).toSet()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller still cancels the send, instead of turning
            // into a failed result.
            throw e
        } catch (e: ContentHttpException) {
            // Keep everything queued; the next send tries again.
            return@withLock Result(sent = 0, queued = queued.size, failed = true)
        } catch (e: IOException) {
            return@withLock Result(sent = 0, queued = queued.size, failed = true)
        }
        /**
         * Only ids from this queue count, in queue order, and unknown acknowledged ids are
         * ignored. For example, queue a,b,c with acknowledged {b,x} gives sent 1, queued 2.
         */
        val delivered = queued.map { it.reportId }.filter { it in acknowledged }
        if (delivered.isNotEmpty()) outbox.markSent(delivered)
        Result(sent = delivered.size, queued = queued.size - delivered.size, failed = false)
    }

    /** Convenience: send the app's on-device outbox through the production client. */
    suspend fun sendPending(context: Context): Result = send(
        outbox = ReportOutbox.forFilesDir(context.applicationContext.filesDir),
        sender = StudentContent.http()::sendReports,
    )
}
