/*
 * Tracks per-page active reading time for one Asia/Dhaka calendar day and decides when a page
 * earns its single ping. Callers get the day key from day(), pass each tick through add() and keep
 * the returned tally. The tally is stored as JSON with encode() and restored with decode().
 */
package com.ixdevia.student.spike.ask

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * 페이지별 활성 체류 누적(ms)과 오늘 이미 ping한 페이지를 묶은 값.
 * 문자열로는 [encode]/[decode] 로 오간다.
 */
data class AskReadTally(
    val day: String,
    val active: Map<String, Long>,
    val pinged: Set<String>,
) {
    /**
     * tick 하나 반영. 반환 second == null 이면 ping 금지.
     *
     * 날짜가 바뀌면 빈 상태에서 시작한다. 이번 tick 까지 누적된 체류가 [MIN_ACTIVE_MS]
     * 이상이고 아직 ping 하지 않은 페이지면 second 에 초 단위 체류(1..86400)를 준다.
     */
    fun add(today: String, pageId: String, ms: Long): Pair<AskReadTally, Int?> {
        // A different day key discards all earlier totals and pings, so counts never carry across
        // days.
        val base = if (today == day) this else AskReadTally(today, emptyMap(), emptySet())
        val prev = base.active[pageId] ?: 0L
        val added = prev + ms.coerceAtLeast(0L)
        // Only the 500 largest totals survive, so the page just updated may itself be dropped if
        // every kept total is larger.
        val merged = (base.active + (pageId to added))
            .entries
            .sortedByDescending { it.value }
            .take(MAX_PAGES)
            .associate { it.toPair() }
        // Example: prev 5000 plus a tick of 4000 gives 9000, which is at least 8000, so an
        // unpinged page gets 9 seconds and is marked pinged.
        return if (pageId in base.pinged || added < MIN_ACTIVE_MS) {
            base.copy(active = merged) to null
        } else {
            base.copy(
                active = merged,
                pinged = (base.pinged + pageId).take(MAX_PAGES).toSet(),
            ) to (added / 1000).toInt().coerceIn(1, 86_400)
        }
    }

    fun encode(): String {
        return org.json.JSONObject()
            .put("day", day)
            .put("active", org.json.JSONObject(active))
            .put("pinged", org.json.JSONArray(pinged.toList()))
            .toString()
    }

    companion object {
        const val MIN_ACTIVE_MS = 8_000L
        private const val MAX_PAGES = 500
        val EMPTY = AskReadTally("", emptyMap(), emptySet())
        val DHAKA: ZoneId = ZoneId.of("Asia/Dhaka")

        /**
         * Converts epoch milliseconds to an ISO local date in Asia/Dhaka, so the day rolls over at
         * Dhaka midnight.
         */
        fun day(at: Long): String =
            Instant.ofEpochMilli(at).atZone(DHAKA).toLocalDate().toString()

        fun decode(text: String?): AskReadTally {
            if (text == null) return EMPTY
            // A parse failure or missing key yields EMPTY instead of throwing.
            return runCatching {
                val json = org.json.JSONObject(text)
                val activeJson = json.getJSONObject("active")
                val pingedArr = json.getJSONArray("pinged")
                AskReadTally(
                    day = json.getString("day"),
                    active = activeJson.keys().asSequence()
                        .associateWith { activeJson.getLong(it) },
                    pinged = (0 until pingedArr.length()).map { pingedArr.getString(it) }.toSet(),
                )
            }.getOrDefault(EMPTY)
        }
    }
}
