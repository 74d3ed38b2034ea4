package com.ixdevia.student.spike.session

/** Which kind of help. */
enum class HelpKind { Hint, Reveal, Skip, Ask }
