package com.ixdevia.student.spike.resources

import androidx.annotation.VisibleForTesting

/**
 * The only place this codebase turns a sha256 into a fetchable URL.
 *
 * The default [stream] mints nothing: [of] returns `null` until a production [stream] is
 * installed, and the player shows its error state.
 */
object ResourceMediaUrls {
  @Volatile
  var stream: (String) -> String? = { null }

  @Volatile
  private var test: ((String) -> String?)? = null

  /**
   * A test override, once set, wins over the installed stream.
   */
  fun of(sha: String): String? = (test ?: stream)(sha)

  @VisibleForTesting
  fun overrideForTest(f: ((String) -> String?)?) {
  }
}
