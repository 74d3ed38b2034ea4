/*
 * Pairs an anchor with its label; CardJson writes each as a cite chip object.
 */
package com.ixdevia.student.spike.learn.engine

data class CardCite(val anchor: String, val label: String)
