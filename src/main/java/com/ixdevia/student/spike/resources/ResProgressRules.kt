/*
 * Builds the next progress record for each kind of interaction. Every builder first filters the
 * stored record through current, then stamps the content version and the given time, and never
 * downgrades a stored DONE. settles tells whether a new record differs enough from the previous
 * one to count.
 */
package com.ixdevia.student.spike.resources

/**
 * กติกาของสถานะ: version-aware · เคย DONE แล้วไม่ถอยกลับ
 */
object ResProgressRules {

    // สัดส่วนที่ต้องดูถึงจึงนับว่าดูวิดีโอจบ
    const val VIDEO_DONE = 0.9

    /** null ถ้า version เก่ากว่า version ของ content และ content สั่ง reset */
    fun current(r: Res, p: ResProgress?): ResProgress? {
        if (p == null) return null
        // Example: stored v is 2 and the content version is 3. The result is null when
        // progressResets is set; otherwise the old record, still v 2, is returned unchanged.
        return if (p.v < r.version && r.progressResets) null else p
    }

    fun state(r: Res, p: ResProgress?): ResState = current(r, p)?.st ?: ResState.NEW

    /** บันทึกตำแหน่งการเล่นวิดีโอ */
    fun video(r: Res, p: ResProgress?, pos: Int, dur: Int, now: Long): ResProgress {
        val c = current(r, p)
        val durSec = dur.coerceAtLeast(0)
        // caps: เคยเขียวแล้ว ดูใหม่ไม่ถอยกลับเทา
        val st = if (c?.st == ResState.DONE || (durSec > 0 && pos >= durSec * VIDEO_DONE))
            ResState.DONE else ResState.PARTIAL
        return ResProgress(r.version, st, pos.coerceAtLeast(0), durSec,
            c?.steps ?: emptySet(), c?.solved ?: emptySet(), now)
    }

    fun step(r: Res, p: ResProgress?, k: Int, n: Int, now: Long): ResProgress {
        val c = current(r, p)
        // k is zero-based, so reaching index n - 1 completes even if earlier steps were skipped.
        val st = if (c?.st == ResState.DONE || (n > 0 && k >= n - 1))
            ResState.DONE else ResState.PARTIAL
        return ResProgress(r.version, st, c?.pos ?: 0, c?.dur ?: 0,
            (c?.steps ?: emptySet()) + k, c?.solved ?: emptySet(), now)
    }

    fun solved(r: Res, p: ResProgress?, k: Int, n: Int, now: Long): ResProgress {
        val c = current(r, p)
        val set = (c?.solved ?: emptySet()) + k
        // With n 3, solving 0, 1 and then 1 again stays PARTIAL until a third distinct index
        // arrives.
        val st = if (c?.st == ResState.DONE || (n > 0 && set.size >= n))
            ResState.DONE else ResState.PARTIAL
        return ResProgress(r.version, st, c?.pos ?: 0, c?.dur ?: 0,
            c?.steps ?: emptySet(), set, now)
    }

    /**
     * diff-only: คืน true เมื่อ version, สถานะ, นาทีของ pos, steps หรือ solved เปลี่ยน
     */
    fun settles(prev: ResProgress?, next: ResProgress): Boolean =
        prev == null || prev.v != next.v || prev.st != next.st ||
            prev.pos / 60 != next.pos / 60 ||
            prev.steps != next.steps || prev.solved != next.solved

    // เปิดไฟล์ = PARTIAL · ถ้าเคย DONE แล้วคงเป็น DONE
    fun touched(r: Res, p: ResProgress?, now: Long): ResProgress {
        val c = current(r, p)
        // A fresh record starts at position zero with empty sets. An existing record keeps these
        // and changes only v, st and at.
        return (c ?: ResProgress(r.version, ResState.PARTIAL)).copy(
            v = r.version, st = if (c?.st == ResState.DONE) ResState.DONE else ResState.PARTIAL,
            at = now)
    }

    // link = OPENED จนกว่าจะ DONE · ชนิดอื่น = เปิดแล้วเขียวทันที
    fun opened(r: Res, p: ResProgress?, now: Long): ResProgress {
        val c = current(r, p)
        val st = if (r.kind == ResKind.LINK && c?.st != ResState.DONE)
            ResState.OPENED else ResState.DONE
        return (c ?: ResProgress(r.version, st)).copy(v = r.version, st = st,
            at = now)
    }
}
