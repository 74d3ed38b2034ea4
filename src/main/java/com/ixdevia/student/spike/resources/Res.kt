/*
 * Immutable resource record; computed flags classify its payload for simulation handling.
 */
package com.ixdevia.student.spike.resources

data class Res(
    val id: String,
    val version: Int,
    val progressResets: Boolean,
    val kind: ResKind,
    val presentAs: ResKind,
    val title: String,
    val summary: String?,
    val level: String,
    val test: Boolean,
    val rightsId: String?,
    val creditBn: String?,
    val creditEn: String?,
    val payload: ResPayload,
    val anchors: List<ResAnchor>,
    val commerceLocked: Boolean = false,
) {
    /**
     * Requires SIMULATION kind and a Scene payload together.
     */
    val sceneSim: Boolean get() = kind == ResKind.SIMULATION && payload is ResPayload.Scene
    /**
     * Looks only at the payload type, ignoring kind.
     */
    val htmlSim: Boolean get() = payload is ResPayload.HtmlSim
}
