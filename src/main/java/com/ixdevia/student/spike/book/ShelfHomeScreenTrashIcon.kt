/*
 * No-argument composable value drawing CleanIcons.trash inside an IconDot, passable directly as a
 * composable slot.
 */
package com.ixdevia.student.spike.book

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.book.CleanIcons
import com.ixdevia.student.spike.ui.clean.book.IconDot

internal val ShelfHomeScreenTrashIcon: @Composable () -> Unit = { IconDot(CleanIcons.trash) }
