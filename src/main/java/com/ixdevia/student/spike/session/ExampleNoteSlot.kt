package com.ixdevia.student.spike.session

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Shows the example note inside a column. */
@Composable
fun ColumnScope.ExampleNoteSlot() = ExampleNote()
