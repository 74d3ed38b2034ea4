package com.ixdevia.student.spike.mission

/** The hero line's iconography. */
enum class BoardHeroIcon { Rotate, Book, Play, Crown, Clock, Trophy }
