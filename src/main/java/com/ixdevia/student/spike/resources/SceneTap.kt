package com.ixdevia.student.spike.resources

/**
 * A tap on the lesson player, already recognised.
 */
sealed interface SceneTap {
  /**
   * k is a zero-based index, already bounded by SceneTaps.tap against the scene's counts.
   */
  data class Step(val k: Int) : SceneTap
  data class Solved(val k: Int, val hint: Boolean) : SceneTap
  data class Hint(val k: Int) : SceneTap
  /** The picture or the diagram. */
  data class View(val picture: Boolean) : SceneTap
  data object Done : SceneTap
  data object Fail : SceneTap
  data object Touch : SceneTap
  data object Report : SceneTap
}
