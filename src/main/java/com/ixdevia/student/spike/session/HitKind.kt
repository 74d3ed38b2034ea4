/*
 * Classifies a hit as known, mastered or not counted.
 */
package com.ixdevia.student.spike.session

enum class HitKind { Known, Mastered, Uncounted }
