package com.ixdevia.student.spike.reader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The reader's IO scope: SupervisorJob so one failed job can't cancel the rest; IO dispatcher. */
private val readerIoScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** The reader's IO scope (see [readerIoScope]). */
val readerIo: CoroutineScope get() = readerIoScope
