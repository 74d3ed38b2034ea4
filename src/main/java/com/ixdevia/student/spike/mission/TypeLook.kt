package com.ixdevia.student.spike.mission

/** Which looks a tile can wear. */
enum class TypeLook { New, Known, Can, Due }
