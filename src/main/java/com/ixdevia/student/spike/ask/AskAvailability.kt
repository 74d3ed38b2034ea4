package com.ixdevia.student.spike.ask

/**
 * Whether the AI assist is available: on, switched off, or unreachable.
 */
enum class AskAvailability { On, Off, Offline }
