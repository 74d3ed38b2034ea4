package com.ixdevia.student.spike.session

/** An eyebrow label: an icon and its text. */
data class Eyebrow(
    val icon: EyebrowIcon,
    val text: String,
)
