package com.ixdevia.student.spike.reader

import java.io.File

import org.json.JSONObject

/**
 * A rights-window clock that will not run backwards with the device: the
 * latest reading is persisted, and an observation never returns less than it.
 */
class RightsClock(private val file: File) {

  /** The latest wall-clock reading this clock will return: persisted,
   *  monotone, and never below the reading it is handed. */
  @Synchronized
  fun observe(now: Long): Long {
    // A missing, unreadable or malformed file reads as 0, so the first observation returns `now`.
    val felt = runCatching { JSONObject(file.readText()).optLong("latest", 0L) }
      .getOrDefault(0L)
    val latest = latest(felt, now)
    // The file is written only when the reading advances. A failed write is swallowed, and the
    // advanced value is still returned.
    if (latest > felt) runCatching {
      // Stage beside the target, then move into place so the stored reading
      // is never observable half-written.
      file.parentFile?.mkdirs()
      val staged = File(file.parentFile, "${file.name}.tmp")
      staged.writeText(JSONObject().put("latest", latest).toString())
      // If the move onto the existing file fails, the target is deleted and the move tried once
      // more.
      if (!staged.renameTo(file)) {
        file.delete()
        staged.renameTo(file)
      }
    }
    return latest
  }

  companion object {
    /** The rule itself: the stored reading only moves forward. */
    fun latest(stored: Long, now: Long): Long = maxOf(stored, now)

    fun forFilesDir(filesDir: File) =
      RightsClock(File(filesDir, "reader/rights-clock.json"))
  }
}
