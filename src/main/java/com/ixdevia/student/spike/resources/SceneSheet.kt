/*
 * Renders an animation or simulation resource in a sheet. The resource's scene payload, theme,
 * reduced-motion, screen height and font scale are turned into a JSON config for a scene view, and
 * the view's tap events are routed into progress updates and analytics calls. Progress lives in a
 * shared ledger keyed by resource id, so each event handler reads state from it, writes through an
 * update, and reads again. A counter bumped on every solved challenge drives a confetti overlay on
 * the stage, and an optional quote pin above the stage leads back through onBack.
 */
package com.ixdevia.student.spike.resources

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.motion.Confetti
import com.ixdevia.student.spike.ui.motion.ConfettiOrigin
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * A scene resource (animation / simulation) shown in a sheet.
 *
 * Builds the scene config JSON from data the app already has (resource,
 * scene payload, the student's solved challenges, dark mode,
 * reduced-motion, screen height and font scale), hands it to [SceneView],
 * and wires its events back into the progress ledger and analytics. When
 * the resource has a line spot, a [QuotePin] is shown above the stage.
 */
@Composable
fun SceneSheet(
    scope: ResScope,
    view: ResView,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    val res = view.res
    // Any payload other than a scene renders nothing: the composable returns before a sheet is
    // built.
    val scene = res.payload as? ResPayload.Scene ?: return
    val isSim = res.kind == ResKind.SIMULATION
    val dark = Bl.colors.dark
    val reducedMotion = LocalReducedMotion.current
    val density = LocalDensity.current
    // Screen height in dp, passed to the scene config.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Challenges already solved, read from the progress ledger.
    val solved = remember(res.id) {
        // Keyed only on res.id, so this is a snapshot from first composition, and challenges
        // solved while the sheet is open don't change it.
        ResProgressRules.current(res, ResourceProgress.get(res.id))?.solved ?: emptySet()
    }
    // The font size in the config follows fontScale, so a font scale change
    // must regenerate the cached JSON.
    val config = remember(res.id, dark, reducedMotion, density.fontScale) {
        // screenHeightDp and solved are not remember keys, so a change to either alone keeps the
        // old JSON. For example, a fontScale of 1.2 gives a font size of 1.2 × 17 = 20.4.
        SceneJson.of(res, scene, solved, dark, reducedMotion,
            screenHeightDp, density.fontScale * 17f, ResourceText.credit(res))
    }
    // Counts challenges solved in this composition and is passed to Confetti as its count.
    var burst by remember { mutableIntStateOf(0) }
    // Null when the resource has no line spot, in which case no pin is shown.
    val line = scope.lineSpot(view)

    BlSheet(onClose, if (isSim) "res-sim-sheet" else "res-anim-sheet", false) {
        ResSheetHead(
            title = res.title,
            meta = if (isSim) ResourceCopy.simMeta(ResourceText.n(scene.challenges.size))
            else ResourceCopy.animMeta(ResourceText.n(scene.steps)),
            onClose = onClose,
        )
        // QuotePin sits above the stage, outside it.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.86f),
        ) {
            if (line != null) {
                // A line spot whose refs yield no label also shows no pin.
                scope.placeLabel(line.refs)?.let { label ->
                    QuotePin(
                        head = label,
                        body = null,
                        onClick = onBack,
                        modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 8.dp),
                    )
                }
            }
            // Confetti is drawn over the stage.
            Box(Modifier.fillMaxWidth().weight(1f)) {
            // The handler is remembered on these keys, so it is rebuilt only when they change. It
            // changes burst through the state delegate, which keeps increments visible to
            // Confetti.
            SceneView(
                json = config,
                onTap = remember(res, isSim, scene, scope) {
                    { ev ->
                        val at = System.currentTimeMillis()
                        // The timestamp is taken once per event and handed to the progress rules
                        // that record it.
                        when (ev) {
                            SceneTap.Fail -> ResourceEvents.fail(res, "scene")
                            SceneTap.Report -> ResourceUi.show(ResSheet.Report(scope.paperId, res.id, null))
                            SceneTap.Touch -> ResourceProgress.update(res) {
                                ResProgressRules.touched(res, it, at)
                            }
                            // Done writes nothing itself. It only reports completion when the
                            // ledger already holds DONE.
                            SceneTap.Done -> if (
                                ResProgressRules.state(res, ResourceProgress.get(res.id)) == ResState.DONE
                            ) ResourceEvents.done(res)
                            is SceneTap.Step -> {
                                // Acknowledged steps are read before any update, so the step event
                                // sees the set as it was before this step.
                                val acked = ResProgressRules.current(res, ResourceProgress.get(res.id))?.steps
                                    ?: emptySet()
                                ResourceEvents.step(res, ev.k, acked)
                                // Only animations record steps in the ledger. Simulations still
                                // log the step event.
                                if (!isSim) {
                                    val before = ResProgressRules.state(res, ResourceProgress.get(res.id))
                                    ResourceProgress.update(res) { r ->
                                        ResProgressRules.step(res, r, ev.k, scene.steps, at)
                                    }
                                    val after = ResProgressRules.state(res, ResourceProgress.get(res.id))
                                    // Comparing before and after makes done fire only on the step
                                    // that moves the state into DONE, not on later steps.
                                    if (before != ResState.DONE && after == ResState.DONE) {
                                        ResourceEvents.done(res)
                                    }
                                }
                            }
                            is SceneTap.Solved -> {
                                // The same before/after check applies to solved challenges, with
                                // the challenge count as the total.
                                val before = ResProgressRules.state(res, ResourceProgress.get(res.id))
                                ResourceProgress.update(res) { r ->
                                    ResProgressRules.solved(res, r, ev.k, scene.challenges.size, at)
                                }
                                // Logged after the ledger update, with the hint flag carried from
                                // the tap.
                                ResourceEvents.sim(res, ev.k, solved = true, hint = ev.hint)
                                val after = ResProgressRules.state(res, ResourceProgress.get(res.id))
                                if (before != ResState.DONE && after == ResState.DONE) ResourceEvents.done(res)
                                // Each solve raises the count by one, which triggers another
                                // confetti burst.
                                burst++
                            }
                            is SceneTap.Hint -> ResourceEvents.sim(res, ev.k, solved = false, hint = true)
                            is SceneTap.View -> {}
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )

            // Composed after SceneView in the same Box, so it draws over the stage.
            Confetti(
                count = burst,
                modifier = Modifier.fillMaxSize(),
                origin = ConfettiOrigin.Fountain,
            )
            } // stage Box
        }
    }
}
