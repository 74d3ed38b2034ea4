package com.ixdevia.student.spike.session

/** Colour tone of a panel. */
enum class PanelTone { Ok, No, Info }
