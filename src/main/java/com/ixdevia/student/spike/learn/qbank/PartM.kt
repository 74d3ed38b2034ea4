/*
 * Holds one question part's optional label and its topic links.
 */
package com.ixdevia.student.spike.learn.qbank

internal class PartM(
    val label: String?,
    val links: List<Link>,
)
