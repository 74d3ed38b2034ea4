package com.ixdevia.student.spike.ui.art

/** Spot illustration slots. */
enum class SpotArt { Break, Sleep, Offline, BossIntro, Wellbeing }
