package com.ixdevia.student.spike.resources

import java.net.URI

/**
 * Recognises the player's URLs: which assets it may load and which taps it
 * sends. Pure: no Android, no WebView.
 */
object SceneTaps {
  const val HOST = "appassets.androidplatform.net"
  const val PAGE_PATH = "/assets/web/scene/player.html"

  /**
   * The exact files the player may load, allowlisted by name.
   */
  private val ASSETS = setOf(
    PAGE_PATH,
    "/assets/web/scene/player.js",
    "/assets/web/scene/player-app.js",
    "/assets/web/scene/player.css",
    "/assets/web/scene/scene.js",
    "/assets/web/scene/scene.css",
    "/assets/web/scene/scene-templates.js",
    "/assets/web/scene/skin-pack.js",
    "/assets/web/katex/katex.min.js",
    "/assets/web/katex/katex.min.css",
    "/assets/web/fonts/NotoSerifBengali.ttf",
  )

  /**
   * The KaTeX math fonts, matched by a name pattern rather than one by one.
   */
  private val KATEX_FONT = Regex("""/assets/web/katex/fonts/[A-Za-z0-9_-]+(\.[A-Za-z0-9_-]+)*\.woff2""")

  /**
   * The query this builds matches PAGE_QUERY, so isAllowedAsset accepts the URL.
   */
  fun pageUrl(dark: Boolean): String = "https://$HOST$PAGE_PATH?dark=${if (dark) 1 else 0}"

  // URI, not a substring match: "https://host@attacker.example/..." contains
  // the host string and resolves to the attacker.
  private fun parse(url: String): URI? = try { URI(url) } catch (_: Throwable) { null }

  /**
   * Port must be -1, so even an explicit :443 is refused. Requiring rawAuthority to equal HOST
   * also rules out user info and any port text.
   */
  private fun sameOrigin(u: URI): Boolean =
    u.scheme == "https" && u.rawAuthority == HOST && u.host == HOST && u.port == -1 && u.rawUserInfo == null

  fun isAllowedAsset(url: String): Boolean {
    val u = parse(url) ?: return false
    if (!sameOrigin(u) || u.rawFragment != null) return false
    val path = u.rawPath ?: return false
    // %2e%2e would decode to ..; neither belongs in a path we vend.
    if (".." in path || '%' in path || '\\' in path) return false
    return when {
      // The page takes one parameter, the theme flag.
      path == PAGE_PATH -> u.rawQuery == null || u.rawQuery.matches(PAGE_QUERY)
      u.rawQuery != null -> false
      else -> path in ASSETS || path.matches(KATEX_FONT)
    }
  }

  /**
   * Matched whole, so the query must be exactly dark=0 or dark=1; "dark=1&x=2" fails.
   */
  private val PAGE_QUERY = Regex("dark=[01]")

  /**
   * At most two digits, so toInt cannot overflow. The range check below narrows it further.
   */
  private val STEP = Regex("""/scene/step/([0-9]{1,2})""")
  /**
   * Challenge index 0 to 3, then a hint flag; e.g. /scene/sim/2/solved/1 gives Solved(2, true).
   */
  private val SOLVED = Regex("""/scene/sim/([0-3])/solved/([01])""")
  private val HINT = Regex("""/scene/hint/([0-3])""")
  private val VIEW = Regex("""/scene/view/(pic|diag)""")

  /** Null means the URL is not a tap the player sends. */
  fun tap(url: String, t: SceneTargets): SceneTap? {
    val u = parse(url) ?: return null
    // Taps carry everything in the path, so any query or fragment means the URL is not a tap.
    if (!sameOrigin(u) || u.rawQuery != null || u.rawFragment != null) return null
    val path = u.rawPath ?: return null
    when (path) {
      "/scene/done" -> return SceneTap.Done
      "/scene/fail" -> return SceneTap.Fail
      "/scene/touch" -> return if (t.challenges > 0) SceneTap.Touch else null
      "/scene/report" -> return SceneTap.Report
    }
    // With steps = 3, /scene/step/3 is rejected. Nothing above 5 passes, whatever the count.
    STEP.matchEntire(path)?.let { m ->
      val k = m.groupValues[1].toInt()
      // Steps beyond the scene's count, or above 5, are rejected.
      return if (k >= t.steps || k > 5) null else SceneTap.Step(k)
    }
    SOLVED.matchEntire(path)?.let { m ->
      val k = m.groupValues[1].toInt()
      return if (k >= t.challenges) null else SceneTap.Solved(k, m.groupValues[2] == "1")
    }
    HINT.matchEntire(path)?.let { m ->
      val k = m.groupValues[1].toInt()
      return if (k >= t.challenges) null else SceneTap.Hint(k)
    }
    VIEW.matchEntire(path)?.let { return SceneTap.View(it.groupValues[1] == "pic") }
    return null
  }
}
