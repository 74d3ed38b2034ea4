/*
 * Draws the exam-timer switch, checked according to what bookSetupTimer returns for the timer
 * state, with its checked and unchecked colours taken from the colour set passed to the
 * constructor.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixdevia.student.spike.ui.theme.BlColors

internal class TimerSwitch(
    val c: BlColors,
    val timerDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val checked = bookSetupTimer(timerDelegate)
        // onCheckedChange is null, so the Material 3 Switch handles no input of its own; any
        // change to the timer state has to come from outside this switch.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedTrackColor = c.emeraldLip,
                checkedThumbColor = c.card,
                checkedBorderColor = c.emeraldLip,
                uncheckedTrackColor = c.innerBox,
                uncheckedThumbColor = c.emptyStroke,
                uncheckedBorderColor = c.emptyStroke,
            ),
        )
    }
}
