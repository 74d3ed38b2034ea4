package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.engine.SessionRequest

/** Shell navigation the hero can emit: open a route or start a session. */
sealed interface BoardAction {
    data class Open(val route: Route) : BoardAction

    /**
     * Starts a session from its request instead of navigating to a route.
     */
    data class Session(val request: SessionRequest) : BoardAction
}
