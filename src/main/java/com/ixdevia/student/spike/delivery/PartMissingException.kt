package com.ixdevia.student.spike.delivery

import java.io.IOException

/** A needed file is missing from installed parts. */
class PartMissingException(val what: String) : IOException("part file missing: $what")
