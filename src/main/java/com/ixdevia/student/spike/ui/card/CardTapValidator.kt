package com.ixdevia.student.spike.ui.card

import java.net.URI
import org.json.JSONArray

/** Validates every card navigation and asset load as data on the native bridge. */
internal object CardTapValidator {
  const val HOST = "appassets.androidplatform.net"
  const val PAGE_PATH = "/assets/web/learn/card.html"
  /** The scene files the card page may load. */
  val SCENE_ASSETS = listOf(
    "/assets/web/scene/scene.css",
    "/assets/web/scene/ask-scene.css",
    "/assets/web/scene/skin-pack.js",
    "/assets/web/scene/scene-templates.js",
    "/assets/web/scene/scene.js",
    "/assets/web/scene/ask-scene.js",
  )
  private val ASSETS = setOf(
    PAGE_PATH,
    "/assets/web/learn/card.js",
    "/assets/web/learn/card.css",
    "/assets/web/katex/katex.min.js",
    "/assets/web/katex/katex.min.css",
    "/assets/web/fonts/NotoSerifBengali.ttf",
  ) + SCENE_ASSETS
  // Draw events: shown, hidden, tweak, fail/<CODE> or view/<pic|diag>.
  private val DRAW_PATH = Regex("/learn/draw/([0-9]{1,2})/(shown|hidden|tweak|fail/([A-Z][A-Z0-9_]{1,31})|view/(pic|diag))")
  private val CITE_PATH = Regex("/learn/cite/([a-z0-9][a-z0-9-]{1,79}\\.[a-z0-9][a-z0-9-]{0,63})")
  // A dotted anchor, not a bare slug.
  internal val ANCHOR = Regex("[a-z0-9][a-z0-9-]{1,79}\\.[a-z0-9][a-z0-9-]{0,63}")
  // Only `dark=0` or `dark=1`; anything else, e.g. `dark=01` or repeated
  // params, is rejected.
  private val PAGE_QUERY = Regex("dark=[01]")
  // The reported height, carried in the page title as `bl-h:<digits>`.
  private val HEIGHT_TITLE = Regex("bl-h:[0-9]{1,6}")
  // KaTeX .woff2 fonts under `katex/fonts/`.
  private val KATEX_FONT = Regex("/assets/web/katex/fonts/[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*\\.woff2")
  // The focus signal, `bl-f:<digits>`.
  private val FOCUS_SIGNAL = Regex("bl-f:[0-9]{1,6}")

  fun isFocusSignal(line: String?): Boolean = line != null && FOCUS_SIGNAL.matches(line)

  /** Parse one `[h,fTop,fBottom,seq]` report, delivered as a JSON string
   *  value. null when missing or malformed. */
  fun parseMetrics(value: String?): CardMetrics? {
    value ?: return null
    return runCatching {
      // The value arrives as a JSON-encoded string, so wrapping it in brackets decodes the
      // quoting; e.g. "[300,40,90,2]" yields the text [300,40,90,2], which is parsed next as the
      // array.
      val f = JSONArray("[$value]").optString(0)
      val a = JSONArray(f)
      // A missing or non-numeric height throws here, and runCatching turns that into null.
      val h = a.getDouble(0)
      // non-finite or negative values are absent
      fun opt(i: Int): Double? = a.optDouble(i, -1.0).takeIf { it.isFinite() && it >= 0.0 }
      val top = opt(1)
      // a bottom needs a top and must not lie above it
      val bottom = opt(2)?.takeIf { top != null && it >= top }
      // a whole number in 1..999999, kept only alongside a full band
      val seq = a.optDouble(3, -1.0)
        .takeIf { it.isFinite() && it >= 1.0 && it <= 999_999.0 && it == kotlin.math.floor(it) && bottom != null }
        ?.toInt()
      // The optional fields are read first, but a height that is zero, negative or non-finite
      // still rejects the whole report.
      if (!h.isFinite() || h <= 0.0) null
      else CardMetrics(h, top, bottom?.takeIf { top != null }, seq)
    }.getOrNull()
  }

  /** The card page URL; `dark` is decided by the caller. */
  fun pageUrl(dark: Boolean) = "https://$HOST$PAGE_PATH?dark=${if (dark) 1 else 0}"

  /** Parse or null, so a malformed URL is rejected rather than thrown. */
  private fun parse(url: String): URI? = runCatching { URI(url) }.getOrNull()

  /** One origin test for asset fetches and navigation: https, the exact raw
   *  authority and host, no explicit port and no user info. */
  internal fun sameOrigin(u: URI): Boolean =
    u.scheme == "https" && u.rawAuthority == HOST && u.host == HOST && u.port == -1 && u.rawUserInfo == null

  /** Only the page itself (with an optional `dark` query) and the fixed asset
   *  set may load; no fragments, traversal, escapes or backslashes. */
  fun isAllowedAsset(url: String): Boolean {
    val uri = parse(url) ?: return false
    if (!sameOrigin(uri) || uri.rawFragment != null) return false
    val path = uri.rawPath ?: return false
    // Rejecting '%' keeps encoded dots or slashes from slipping past the literal ".." and set
    // checks.
    if (".." in path || '%' in path || '\\' in path) return false
    val query = uri.rawQuery
    // Only the page may carry a query, and only dark=0 or dark=1; every other asset must have
    // none.
    return if (path == PAGE_PATH) query == null || PAGE_QUERY.matches(query)
    else query == null && (path in ASSETS || KATEX_FONT.matches(path))
  }

  /** True iff [title] is a card-page height signal. */
  fun isHeightSignal(title: String?) = title != null && HEIGHT_TITLE.matches(title)

  /** Decodes a same-origin cite or draw tap that this card's [targets] allow;
   *  null otherwise. */
  fun tap(url: String, targets: CardTargets): CardTap? {
    val uri = parse(url) ?: return null
    if (!sameOrigin(uri) || uri.rawQuery != null || uri.rawFragment != null) return null
    val path = uri.rawPath ?: return null
    // A cite path never falls through to the draw check; an anchor absent from targets.cites
    // yields null.
    CITE_PATH.matchEntire(path)?.let { return it.groupValues[1].takeIf(targets.cites::contains)?.let(CardTap::Cite) }
    val d = DRAW_PATH.matchEntire(path) ?: return null
    val i = d.groupValues[1].toIntOrNull() ?: return null
    // A leading zero is rejected, so "07" never passes although "7" may; "0" alone is allowed,
    // giving each index one spelling.
    if (i !in targets.draws || d.groupValues[1].length > 1 && d.groupValues[1].startsWith("0")) return null
    return when (val ev = d.groupValues[2]) {
      "shown", "hidden", "tweak" -> CardTap.Draw(i, ev)
      else -> if (ev.startsWith("fail/")) CardTap.Draw(i, "fail", d.groupValues[3]) else CardTap.Draw(i, "view", mode = d.groupValues[4])
    }
  }
}
