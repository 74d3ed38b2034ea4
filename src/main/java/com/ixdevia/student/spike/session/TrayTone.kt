package com.ixdevia.student.spike.session

/** The bottom tray's colour tones: emerald, rose and sky. */
internal enum class TrayTone { Emerald, Rose, Sky }
