package com.ixdevia.student.spike.mission

/** One tile on screen. */
data class TypeTileUi(
    val cellId: String,
    val name: String,
    val sub: String,
    val state: String,
    val look: TypeLook,
)
