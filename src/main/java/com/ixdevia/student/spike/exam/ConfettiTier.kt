package com.ixdevia.student.spike.exam

/** How big a result's celebration is ([confettiTierFor]). */
enum class ConfettiTier { NONE, MED, BIG }
