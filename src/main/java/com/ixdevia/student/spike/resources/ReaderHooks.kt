package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.ask.VideoAsk
import com.ixdevia.student.spike.learn.bookdata.LineRef

/** Callbacks from resources into the reader. */
interface ReaderHooks {
    fun reveal(occurrenceId: String): Boolean
    fun back(refs: List<LineRef>): Boolean
    /** [video] is optional. */
    fun ask(refs: List<LineRef>, topicId: String, video: VideoAsk? = null)
}
