package com.ixdevia.student.spike.ask

/**
 * 장면 기능 사용 가능 여부를 정하는 값. [usable] 은 켜져 있고 pack 이 1..3, rev 가 0 일 때만 참이다.
 */
data class AskScenesCap(
    val enabled: Boolean,
    val pack: Int,
    val skinPack: Int,
    val rev: Int,
    val subjects: Set<String>,
) {
    /**
     * skinPack and subjects do not affect usability; any nonzero rev disables it.
     */
    val usable: Boolean get() = enabled && pack in 1..3 && rev == 0

    companion object {
        val NONE = AskScenesCap(false, 0, 0, 0, emptySet())
    }
}
