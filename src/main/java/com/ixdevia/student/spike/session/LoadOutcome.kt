package com.ixdevia.student.spike.session

/** Result of loading a round: shown, or already finished. */
enum class LoadOutcome { Shown, AlreadyFinished }
