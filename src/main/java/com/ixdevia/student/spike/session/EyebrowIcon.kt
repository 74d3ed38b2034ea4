/*
 * Names the five icon kinds that an Eyebrow label's icon field can take.
 */
package com.ixdevia.student.spike.session

enum class EyebrowIcon {
    Quick,
    Review,
    Boss,
    Example,
    Practice,
}
