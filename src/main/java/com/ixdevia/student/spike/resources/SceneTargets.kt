package com.ixdevia.student.spike.resources

import org.json.JSONObject

/**
 * What bounds the player's URLs, read per scene from its JSON.
 */
data class SceneTargets(val steps: Int, val challenges: Int) {
  companion object {
    val NONE = SceneTargets(0, 0)

    /**
     * Any parse failure gives NONE, which makes tap reject every step, solve, hint and touch.
     */
    fun of(json: String): SceneTargets = try {
      val o = JSONObject(json)
      SceneTargets(
        steps = o.optJSONObject("scene")?.optJSONArray("steps")?.length() ?: 0,
        challenges = o.optJSONArray("challenges")?.length() ?: 0,
      )
    } catch (_: Throwable) { NONE }
  }
}
