package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.course.ChapterStub
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Construction options; [newId] supplies new identifiers. */
class RepositoryOptions(
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    val newId: () -> String = { UUID.randomUUID().toString() },
    val stubs: suspend () -> List<ChapterStub> = { emptyList() },
)
