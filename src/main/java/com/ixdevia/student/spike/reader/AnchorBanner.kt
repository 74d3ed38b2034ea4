/*
 * Three banner kinds, held nullable by AnchorOpening and required by BannerState.
 */
package com.ixdevia.student.spike.reader

enum class AnchorBanner { CHANGED, REMOVED, UNRESOLVED }
