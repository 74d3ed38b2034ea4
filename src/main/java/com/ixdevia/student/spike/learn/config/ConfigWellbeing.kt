package com.ixdevia.student.spike.learn.config

/** Wellbeing content: a title and a list of tip pairs. */
data class ConfigWellbeing(val title: String, val tips: List<Pair<String, String>>) {
    companion object {
        /**
         * Blank title and no tips: a default with nothing to show.
         */
        val EMPTY = ConfigWellbeing(title = "", tips = emptyList())
    }
}
