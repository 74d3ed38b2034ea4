/*
 * Adapts graph.refresh() into a () -> Unit callback, such as an onClick.
 */
package com.ixdevia.student.spike.commerce

internal class CommerceHostRefreshAction(private val graph: CommerceGraph) : () -> Unit {
    override fun invoke() {
        graph.refresh()
    }
}
