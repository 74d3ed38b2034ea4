/*
 * Lists the two grading modes, AUTO and SELF, with no attached data.
 */
package com.ixdevia.student.spike.learn.index

enum class Grading { AUTO, SELF }
