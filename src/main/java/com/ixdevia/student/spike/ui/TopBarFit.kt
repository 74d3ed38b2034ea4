package com.ixdevia.student.spike.ui

/** Layout fit of a top bar: whether it stays inline and whether the lead is compact. */
data class TopBarFit(val inline: Boolean, val compactLead: Boolean)
