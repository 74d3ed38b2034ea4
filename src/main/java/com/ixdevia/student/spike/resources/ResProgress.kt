/*
 * Holds one resource's saved progress and converts it to and from JSON. encode writes the step and
 * solved sets as arrays, and decode reads them back, keeping pos and dur at zero or above. done is
 * always derived from st, so it is never stored on its own.
 */
package com.ixdevia.student.spike.resources

import org.json.JSONArray
import org.json.JSONObject

/**
 * สถานะความคืบหน้าของ resource หนึ่งชิ้น
 *
 * v = version ณ ตอนบันทึก; pos/dur = ตำแหน่ง/ความยาว (ไม่ติดลบ);
 * steps/solved = index ที่ผ่านแล้ว; at = เวลาบันทึก
 */
data class ResProgress(
    val v: Int,
    val st: ResState,
    val pos: Int = 0,
    val dur: Int = 0,
    val steps: Set<Int> = emptySet(),
    val solved: Set<Int> = emptySet(),
    val at: Long = 0,
) {
    /** ✓ เขียว — คำนวณจาก st เสมอ */
    val done: Boolean get() = st == ResState.DONE

    /**
     * Sorting the sets fixes the array order, so equal progress always encodes to the same JSON.
     */
    fun encode(): JSONObject = JSONObject()
        .put("v", v).put("st", st.wire)
        .put("pos", pos).put("dur", dur)
        .put("steps", JSONArray(steps.sorted()))
        .put("solved", JSONArray(solved.sorted()))
        .put("at", at)

    companion object {
        // คืน null ถ้า JSON อ่านไม่ได้
        fun decode(o: JSONObject): ResProgress? = runCatching {
            fun ints(key: String): Set<Int> {
                val arr = o.optJSONArray(key) ?: return emptySet()
                // Duplicate indices collapse in toSet, and a missing array gives an empty set. An
                // entry that is not an integer throws, which makes decode return null.
                return (0 until arr.length()).map { arr.getInt(it) }.toSet()
            }
            // Only v is required: a missing v throws, and decode returns null. The other fields
            // fall back to defaults, for example a pos of -5 becomes 0.
            ResProgress(
                v = o.getInt("v"),
                st = ResState.of(o.optString("st")),
                pos = o.optInt("pos", 0).coerceAtLeast(0),
                dur = o.optInt("dur", 0).coerceAtLeast(0),
                steps = ints("steps"),
                solved = ints("solved"),
                at = o.optLong("at", 0),
            )
        }.getOrNull()
    }
}
