package com.ixdevia.student.spike.app

/** 学习闭环的 app 壳接点：app 模块据此决定入口该去哪。 */
interface StartGate {

    /** 是否需要新手引导。 */
    suspend fun needsOnboarding(): Boolean

    /** 会话完成后的去向。 */
    suspend fun routeAfterSessionDone(): Route?
}
