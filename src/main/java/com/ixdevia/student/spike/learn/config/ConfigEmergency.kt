package com.ixdevia.student.spike.learn.config

/** Emergency contact: title, description and the URI to dial. */
data class ConfigEmergency(val title: String, val description: String, val dialUri: String)
