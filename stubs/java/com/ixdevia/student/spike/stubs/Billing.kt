// Stand-in, not app code: the local server's billing (`/api/student/v2/commerce`). It answers unpaid:
// no trial, no grants, zero credits, a default content mode that is neither free nor trial, and orders
// that are never paid. Only a test's own call ([Billing.grantTrial], [Billing.grantCredits]) changes
// that; no request can.
package com.ixdevia.student.spike.stubs

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Billing {
    private val installs = LinkedHashSet<String>()
    private val orders = LinkedHashMap<String, JSONObject>()
    @Volatile private var trialUntil: Instant? = null
    @Volatile private var credits = 0

    /** Test-only: an active trial until [until], with the content mode "trial". */
    fun grantTrial(until: Instant) { trialUntil = until }

    /** Test-only: [n] AI plan credits. */
    fun grantCredits(n: Int) { credits = n }

    /** Spends one AI credit; false when there is none. */
    @Synchronized
    fun spendCredit(): Boolean {
        if (credits <= 0) return false
        credits -= 1
        return true
    }

    fun policy(): JSONObject = JSONObject()
        .put("revision", REVISION)
        .put("edition", EDITION)
        .put("defaultContentMode", if (trialUntil != null) "trial" else "paid")
        .put("contentModes", JSONObject())
        .put("pack", JSONObject().put("product", "pack").put("edition", EDITION)
            .put("listPriceBdt", 900).put("discountBdt", 0).put("amountBdt", 900))
        .put("ai", JSONObject().put("product", "ai").put("periodDays", 30).put("credits", 100)
            .put("listPriceBdt", 300).put("discountBdt", 0).put("amountBdt", 300))

    @Synchronized
    fun account(): JSONObject {
        val until = trialUntil
        return JSONObject()
            .put("servedAt", Instant.now().toString())
            .put("trialActive", until != null && until.isAfter(Instant.now()))
            .put("trialExpiresAt", until?.toString() ?: JSONObject.NULL)
            .put("grants", JSONArray())
            .put("orders", JSONArray(orders.values.map { JSONObject(it.toString()) }))
            .put("freeRemaining", 0)
            .put("planCredits", credits)
            .put("topupCredits", 0)
            .put("policy", policy())
    }

    @Synchronized
    fun route(c: Call, p: String): Reply {
        val install = c.header("X-Boial-Install")
        return when {
            p == "/install" && c.method == "POST" -> {
                install?.let { installs.add(it) }
                Reply.json(JSONObject().put("installId", install ?: JSONObject.NULL).put("registered", true))
            }
            p == "/policy" && c.method == "GET" -> Reply.json(JSONObject().put("manifest", policy()))
            p == "/me" && c.method == "GET" -> Reply.json(account())
            p == "/me/export" && c.method == "POST" -> Reply.json(
                JSONObject().put("install", install ?: JSONObject.NULL).put("account", account()),
            )
            p == "/orders" && c.method == "POST" -> order(c.json())
            p == "/orders/manual" && c.method == "POST" -> claim(c.json().optString("orderId"), c.json())
            p.startsWith("/orders/") && p.endsWith("/claim") && c.method == "POST" ->
                claim(p.removePrefix("/orders/").removeSuffix("/claim"), c.json())
            p.startsWith("/orders/") && c.method == "GET" ->
                orders[p.removePrefix("/orders/")]?.let { Reply.json(it) } ?: Reply.problem(404, "COMMERCE_ORDER_NOT_FOUND")
            else -> Reply.problem(404, "NOT_FOUND")
        }
    }

    /** A new order: manual payment, pending for good. */
    private fun order(body: JSONObject): Reply {
        val product = body.optString("product")
        val offer = policy().optJSONObject(product) ?: return Reply.problem(400, "COMMERCE_PRODUCT_UNKNOWN")
        if (body.optLong("expectedRevision", -1) != REVISION) return Reply.problem(409, "COMMERCE_REVISION_MISMATCH")
        val id = UUID.randomUUID().toString().replace("-", "")
        val order = JSONObject()
            .put("id", id).put("product", product).put("requestId", body.optString("requestId"))
            .put("method", "manual").put("paymentMethod", "manual").put("receiver", RECEIVER)
            .put("amountBdt", offer.optInt("amountBdt")).put("discountBdt", offer.optInt("discountBdt"))
            .put("periodDays", offer.optInt("periodDays")).put("createdAt", Instant.now().toString())
            .put("status", "pending").put("state", "pending")
        orders[id] = order
        return Reply.json(order)
    }

    /** A payer's claim is recorded; the order stays unpaid. */
    private fun claim(id: String, body: JSONObject): Reply {
        val order = orders[id] ?: return Reply.problem(404, "COMMERCE_ORDER_NOT_FOUND")
        order.put("claimedTransaction", body.optString("transactionId"))
        return Reply.json(order)
    }

    companion object {
        const val REVISION = 1L
        const val EDITION = "local-1"
        const val RECEIVER = "local"
    }
}
