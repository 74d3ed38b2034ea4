/*
 * Counts answers as n and the correct ones among them; Calibration shows a bucket only from n of
 * 5.
 */
package com.ixdevia.student.spike.learn.engine

data class Bucket(val n: Int, val correct: Int)
