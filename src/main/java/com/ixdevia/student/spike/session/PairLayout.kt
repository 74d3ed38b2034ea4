package com.ixdevia.student.spike.session

/** How the two lines are arranged. */
enum class PairLayout { Row, RowNoIcons, Stacked }
