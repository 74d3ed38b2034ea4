package com.ixdevia.student.spike.commerce

import org.json.JSONObject

/** Client state for the commerce surface. */
data class CommerceState(
    val policy: JSONObject? = null,
    val account: JSONObject? = null,
    val checkoutReady: Boolean = false,
    val packReady: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)
