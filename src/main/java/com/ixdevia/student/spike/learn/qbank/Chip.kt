/*
 * Carries one dimension value with its label and from–to bounds.
 */
package com.ixdevia.student.spike.learn.qbank

data class Chip(val dimension: String, val value: String, val label: String, val from: Int, val to: Int)
