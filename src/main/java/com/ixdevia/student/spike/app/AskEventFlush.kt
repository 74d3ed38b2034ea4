package com.ixdevia.student.spike.app

import android.content.Context
import android.os.SystemClock
import com.ixdevia.student.spike.ask.ApiException
import com.ixdevia.student.spike.ask.AskEventsReply
import com.ixdevia.student.spike.ask.AskEvents
import com.ixdevia.student.spike.ask.AskInsightsGraph
import com.ixdevia.student.spike.delivery.ContentHttpException
import com.ixdevia.student.spike.delivery.StudentContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException

/**
 * Wires [AskEvents]' transport, listener, and the [AskInsightsGraph] source, and kicks debounced
 * flushes on the live app scope. A single mover owns every send (the listener only schedules).
 */
object AskEventFlush {

  @Volatile private var app: Context? = null
  @Volatile private var scope: CoroutineScope? = null
  private var timer: Job? = null
  private var due: Long = Long.MAX_VALUE

  /** Call on the app scope; later enqueues are kicked through the listener. */
  fun start(app: Context, scope: CoroutineScope) {
    this.app = app.applicationContext
    this.scope = scope
    AskEvents.attach(app)
    AskEvents.listener = { delay -> kick(delay) }
    AskEvents.transport = { batch ->
      mapped { AskEventsReply.parse(StudentContent.http().postAskEvents(batch)) }
    }
    AskInsightsGraph.http = object : AskInsightsGraph.Source {
      override suspend fun fetch(bookId: String, etag: String?, installId: String): AskInsightsGraph.Fetch =
        mapped {
          val (body, newEtag) = StudentContent.http().askInsights(bookId, etag, installId)
          if (body == null) AskInsightsGraph.Fetch.NotModified
          else AskInsightsGraph.Fetch.Body(body.toString(Charsets.UTF_8), newEtag)
        }
    }
    kick(0L)
  }

  /** Translate transport failures into the synchronizer's retry/terminal vocabulary. */
  private suspend fun <T> mapped(block: suspend () -> T): T = try {
    block()
  } catch (e: ContentHttpException) {
    // No status plus retryable is reported as offline; otherwise a missing status becomes 0.
    if (e.status == null && e.retryable) throw ApiException.Offline()
    else throw ApiException.Http(e.status ?: 0, null, e.retryable)
  } catch (e: JSONException) {
    throw ApiException.Invalid()
  }

  /** Fire the mover after [delayMs], keeping only the EARLIEST pending fire across a burst. A later tap
   *  can only ever pull the single timer forward and never push it out. */
  fun kick(delayMs: Long) {
    val s = scope ?: return
    synchronized(this) {
      val t = SystemClock.elapsedRealtime() + delayMs.coerceAtLeast(0L)
      // Replace the timer only when none is live or this target is earlier: with one due in 5000
      // ms, kick(2000) moves it to 2000 ms, and kick(9000) is dropped.
      if (timer?.isActive != true || t < due) {
        timer?.cancel()
        due = t
        timer = s.launch {
          delay(delayMs.coerceAtLeast(0L))
          // Reset before sending, so any kick from here on starts a fresh timer.
          synchronized(this@AskEventFlush) { due = Long.MAX_VALUE }
          // Launched on the scope rather than inside the timer, so a later kick cancelling this
          // timer cannot cancel a send already under way.
          s.launch { sendNow() }
        }
      }
    }
  }

  private val sending = Mutex()

  private suspend fun sendNow() {
    val a = app ?: return
    sending.withLock {
      // Each step is caught on its own, so a failed backfill still lets pending events drain.
      runCatching { AskEvents.backfill(a) }   // materialise closed sessions first
      runCatching { AskEvents.sendPending(a) }// then drain — the ONLY mover, so no overlap race
    }
  }
}
