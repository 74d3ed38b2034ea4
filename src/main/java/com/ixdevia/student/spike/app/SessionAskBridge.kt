package com.ixdevia.student.spike.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.ixdevia.student.spike.ask.AskAiGraph
import com.ixdevia.student.spike.ask.AskCapability

/** /session 读取 AI 是否在线的最小接口。 */
object SessionAskBridge {
    /** AI 是否在线：订 [AskCapability.online]，经 [AskAiGraph.online] 判定。 */
    @Composable fun aiOnline(): Boolean =
        AskAiGraph.online(AskCapability.online.collectAsState().value)
}
