/*
 * No-argument composable value drawing BlIcons.bookOpen inside an IconDot, passable directly as a
 * composable slot.
 */
package com.ixdevia.student.spike.book

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.book.IconDot
import com.ixdevia.student.spike.ui.icons.BlIcons

internal val ShelfHomeScreenBookOpenIcon: @Composable () -> Unit = { IconDot(BlIcons.bookOpen) }
