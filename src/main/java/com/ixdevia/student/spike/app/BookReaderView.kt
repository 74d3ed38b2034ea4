/*
 * Composition locals that hand the book reader its view string and return target, both null unless
 * provided.
 */
package com.ixdevia.student.spike.app

import androidx.compose.runtime.staticCompositionLocalOf

val LocalBookReaderView = staticCompositionLocalOf<String?> { null }

val LocalBookReaderReturn = staticCompositionLocalOf<BookReaderReturn?> { null }
