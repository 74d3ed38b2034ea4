/*
 * Pairs how a reviewed answer is shown with its label and optional marks text.
 */
package com.ixdevia.student.spike.exam

data class ReviewVerdict(val look: ReviewLook, val label: String, val marks: String?)
