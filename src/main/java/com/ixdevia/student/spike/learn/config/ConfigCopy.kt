/*
 * String constants grouped by prefix (guide, ring, mock, boardhelp), for lookups in a
 * copyKey-to-text map such as ConfigDefaults.COPY.
 */
package com.ixdevia.student.spike.learn.config

/** Well-known copyKey ids. */
object ConfigCopy {
    const val GUIDE_SHORT = "guide.short"
    const val GUIDE_KA = "guide.ka"
    const val GUIDE_GA = "guide.ga"
    const val GUIDE_KHA = "guide.kha"
    const val GUIDE_GHA = "guide.gha"
    const val RING_MCQ = "ring.mcq"
    const val RING_KA_KHA = "ring.ka-kha"
    const val RING_GA = "ring.ga"
    const val RING_GHA = "ring.gha"
    const val RING_BOSS = "ring.boss"
    const val MOCK_RAPID = "mock.rapid"
    const val MOCK_MCQ = "mock.mcq"
    const val MOCK_CQ = "mock.cq"
    const val BOARDHELP_RINGS = "boardhelp.rings.printed"
    /**
     * This key has no dotted prefix, unlike every other key here.
     */
    const val PRACTICE_RULE = "practice-rule"
}
