/*
 * Keeps the last served offers in one volatile field, so snapshot falls back to the account's own
 * policy until offers is first called. packFile parses a pack's resource set and, unless accept is
 * set, keeps it only when every right is offline with no end date.
 */
package com.ixdevia.student.spike.commerce

import com.ixdevia.student.spike.resources.ResourceSet
import com.ixdevia.student.spike.resources.ResourceSetJson
import org.json.JSONObject

/** The commerce policy last served (the offers of /policy) and the resource sets a pack carries. */
internal object CommerceStore {
    @Volatile private var manifest: JSONObject? = null

    fun offers(manifest: JSONObject) {
        this.manifest = manifest
    }

    /** The policy shown with [account]: the offers last served, else the policy the account carries. */
    fun snapshot(account: JSONObject): JSONObject? = manifest ?: account.optJSONObject("policy")

    /**
     * A pack's resource set, parsed; null when it does not parse. Without [accept], a set whose
     * rights are not kept offline for good is refused too, as the pinned grants refuse it.
     */
    fun packFile(set: JSONObject?, accept: Boolean): ResourceSet? {
        val parsed = set?.let { ResourceSetJson.parse(it.toString().toByteArray()) } ?: return null
        // A set with no rights passes, since all over an empty map is true.
        return parsed.takeIf { accept || parsed.rights.values.all { it.offline && it.validUntil == null } }
    }
}
