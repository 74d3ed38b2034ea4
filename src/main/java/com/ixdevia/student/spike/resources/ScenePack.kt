/*
 * Holds fixed revision values for the scene renderer, format, template pack and skin pack, plus a
 * map from each of the thirteen template ids to the skin names allowed for it.
 */
package com.ixdevia.student.spike.resources

/**
 * Scene-pack revision constants and the known templates with their skins.
 */
object ScenePack {
    /**
     * The renderer revision is a dotted string, unlike the integer revisions below.
     */
    const val RENDERER = "1.0.0"
    const val FORMAT_REV = 0

    const val TEMPLATE_PACK = 3

    const val SKIN_PACK = 2

    const val BN_DIGITS = true

    /** Template id → skins available for it. */
    val TEMPLATES = mapOf(
        "kin.circular" to setOf("stone", "rickshaw"),
        "kin.cricket" to setOf("cricket"),
        "kin.graphs" to setOf("car"),
        "kin.projectile" to setOf("cricket", "football"),
        "osc.shm" to setOf("spring", "pendulum"),
        "stat.incline" to setOf("crate"),
        "stat.lami" to setOf("lamp"),
        "stat.ramp" to setOf("crate", "sack"),
        "stat.resolve" to setOf("roller"),
        "vec.components" to setOf("roller"),
        "vec.parallelogram" to setOf("crate"),
        "vec.pull" to setOf("crate"),
        "vec.river" to setOf("river", "strong"),
    )

}
