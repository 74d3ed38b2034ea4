package com.ixdevia.student.spike.session

/** Where the session screen stands: loading, showing a card, nothing to ask, failed, or a bad request. */
enum class SessionPhase { Loading, Ready, Empty, Error, Invalid }
