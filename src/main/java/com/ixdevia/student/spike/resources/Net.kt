package com.ixdevia.student.spike.resources

/**
 * Connectivity kind, with the name it carries on the wire.
 */
enum class Net(val wire: String) { WIFI("wifi"), CELL("cell"), OFF("off") }
