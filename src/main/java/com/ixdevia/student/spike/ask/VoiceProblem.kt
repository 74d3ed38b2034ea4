package com.ixdevia.student.spike.ask

/** Why voice can't capture — rendered as a short Bangla line via [VoiceLogic.message]. */
enum class VoiceProblem { NoSpeech, Unavailable, Network, Denied }
