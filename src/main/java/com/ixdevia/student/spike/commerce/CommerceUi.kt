package com.ixdevia.student.spike.commerce

import kotlinx.coroutines.flow.MutableStateFlow

/** UI open/close signal for the commerce surface. */
object CommerceUi {
    /**
     * Null means closed; any other value names the open page.
     */
    val page = MutableStateFlow<String?>(null)
    fun open(at: String = "wallet") { page.value = at; CommerceGraph.refresh() }
    fun close() { page.value = null }
}
