package com.ixdevia.student.spike.ui.clean.book

/**
 * Eyebrow colour tones.
 */
enum class EyebrowTone { Emerald, Amber, Sky, Rose, Quiet }
