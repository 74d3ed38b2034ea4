/*
 * Keeps one shared composable lambda that draws `MicCircle(false)`.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.runtime.Composable

internal val micCircleFalse: @Composable () -> Unit = { MicCircle(false) }
