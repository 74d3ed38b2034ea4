/*
 * Forwards the navigator and format unchanged to ExamSetupScreen and returns its result.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.app.Navigator

@Composable
fun ExamSetupEntry(nav: Navigator, format: String) = ExamSetupScreen(nav, format)
