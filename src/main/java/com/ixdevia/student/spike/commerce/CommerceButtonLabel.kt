/*
 * RowScope content lambda that draws one fixed Bengali text in the emeraldInk color of the
 * BlColors passed in at construction.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.theme.BlColors

internal class CommerceButtonLabel(private val blColors: BlColors) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            "নম্বর কপি করো",
            color = blColors.emeraldInk
        )
    }
}
