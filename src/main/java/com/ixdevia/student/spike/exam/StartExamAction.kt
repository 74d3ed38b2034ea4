/*
 * Wraps the exam-start call as a no-argument function object, so it can be passed wherever a () ->
 * Unit click handler is expected. Invoking it forwards every constructor value unchanged to
 * startBookSetup.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.MutableState
import com.ixdevia.student.spike.app.ExamSetupExtras
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamSource
import com.ixdevia.student.spike.learn.store.LearningRepository

internal class StartExamAction(
    val canStart: Boolean,
    val startingDelegate: MutableState<Boolean>,
    val repo: LearningRepository,
    val format: ExamFormat,
    val effectiveLength: Int,
    val source: ExamSource,
    val extras: ExamSetupExtras,
    val nav: Navigator,
    val chosenDelegate: MutableState<List<String>>,
    val timerDelegate: MutableState<Boolean>,
    val paperIdDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // canStart, effectiveLength, format and source are fixed when the object is built. The
        // MutableState fields are passed as the holders themselves, so startBookSetup receives the
        // state objects rather than their values at construction time.
        startBookSetup(
            canStart = canStart,
            startingDelegate = startingDelegate,
            repo = repo,
            format = format,
            effectiveLength = effectiveLength,
            source = source,
            extras = extras,
            nav = nav,
            chosenDelegate = chosenDelegate,
            timerDelegate = timerDelegate,
            paperIdDelegate = paperIdDelegate,
        )
    }
}
