package com.ixdevia.student.spike.app

import android.content.Context
import com.ixdevia.student.spike.ask.AskAvailabilityRules
import com.ixdevia.student.spike.ask.AskThreads

/**
 * The single place that says whether Ask is available.
 *
 * This is [AskAvailabilityRules.assists] applied to the current policy — nothing more.
 */
object AskGate {

  /**
   * Whether an answer can reach this student at all — a pure function of the resolved policy (see
   * [AskAvailabilityRules.assists]).
   */
  fun helps(): Boolean = AskAvailabilityRules.assists(AskAvailabilityRules.current())

  /**
   * Deletes every saved Ask thread.
   */
  suspend fun clearThreads(context: Context) {
    // Attach first so the thread store is bound to a context before it is cleared.
    AskThreads.attach(context)
    AskThreads.clear()
  }
}
