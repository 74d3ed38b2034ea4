/*
 * A composable that emits nothing, so placing it draws no UI.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable

@Composable
fun ExamTabPlaceholder() = Unit
