package com.ixdevia.student.spike.session

/** The help items to offer, in order. */
data class HelpPlan(val items: List<HelpItem>)
