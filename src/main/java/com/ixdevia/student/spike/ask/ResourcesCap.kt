package com.ixdevia.student.spike.ask

/**
 * The resource capability this device declares: whether resources are enabled, whether events are
 * wanted, and the scene format and pack versions it holds ([NONE] = no resource support at all).
 */
data class ResourcesCap(
    val enabled: Boolean,
    val events: Boolean,
    val sceneFormat: Int,
    val scenePack: Int,
    val skinPack: Int,
) {
    /**
     * Equals any cap with both flags false and every version zero, since data class equality
     * compares all fields.
     */
    companion object {
        val NONE = ResourcesCap(enabled = false, events = false, sceneFormat = 0, scenePack = 0, skinPack = 0)
    }
}
