/*
 * Enumerates the two intro kinds: Scout and Boss.
 */
package com.ixdevia.student.spike.learn.engine

enum class IntroKind { Scout, Boss }
