/*
 * Runs a study session in one book through a LearningRepository built on a temporary directory,
 * with a fixed clock, profiles kept in memory and the bundled ContentSet paper. The paper is
 * loaded once, with the learn index pinned against the release's chapter shas. The test steps the
 * session driver from the mission's intro to its first question and answers it right with SURE.
 * After the commit, the repository's snapshot must show the cell started with one recent answer.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.ContentContract
import com.ixdevia.student.spike.learn.bookdata.ContentSet
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.FeedbackTone
import com.ixdevia.student.spike.learn.engine.LearningClock
import com.ixdevia.student.spike.learn.engine.MissionStep
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionSlot
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.index.LearnIndexContract
import com.ixdevia.student.spike.learn.store.EventLog
import com.ixdevia.student.spike.learn.store.ExamStore
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.PaperSource
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.learn.store.ProfileSource
import com.ixdevia.student.spike.learn.store.SessionStore
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BookSessionTest {
    /**
     * Event log, session and exam stores all share this temporary directory.
     */
    private val dir = Files.createTempDirectory("book").toFile()
    /**
     * A fixed instant and zone make the derived topic and cell state the same on every run.
     */
    private val clock = object : LearningClock {
        override fun now() = Instant.parse("2026-03-02T10:00:00Z").toEpochMilli()
        override fun zone(): ZoneId = ZoneId.of("Asia/Dhaka")
    }
    private val profiles = object : ProfileSource {
        // Profiles live only in memory; update applies f to the current value.
        override val profile = MutableStateFlow(Profile.defaults("test"))
        override suspend fun update(f: (Profile) -> Profile) { profile.value = f(profile.value) }
    }
    private val paper: LoadedPaper by lazy {
        val data = ContentSet.paper()
        val index = LearnIndexContract.parse(ContentSet.indexJson)
        LoadedPaper(data, index, LearnIndexContract.pins(index, data, ContentContract.chapterPartShas(ContentSet.releaseJson)))
    }

    @Test
    fun aMissionScoutsTheTopicAndASureRightAnswerStartsItsCell() = runBlocking {
        val repository = LearningRepository(
            EventLog(dir), profiles, SessionStore(dir), ExamStore(dir), clock,
            paperSource = object : PaperSource { override suspend fun papers() = listOf(paper) },
        )
        repository.refresh()
        val topic = "phy1-c2-t2"
        // With no answers yet, the topic's next mission step is Scout.
        assertEquals(MissionStep.Scout, repository.snapshot.value!!.derived.topics.getValue(topic).next)

        val driver = repository.sessionDriver()
        var t = driver.start(SessionRequest.Mission(topic))
        assertTrue(t.view is SessionView.Intro)
        t = driver.apply(t.state, SessionInput.Begin)
        assertTrue(t.view is SessionView.Question)
        // The question now shown is read from the state JSON, which holds its occurrence id and
        // cell id.
        val cur = JSONObject(t.state.json).getJSONObject("cur")
        val shown = paper.paper.bank.occurrences.getValue(cur.getString("occurrenceId"))
        // Choosing the occurrence's key label makes the answer right.
        t = driver.apply(t.state, SessionInput.Choice(shown.keyLabel!!))
        t = driver.apply(t.state, SessionInput.Submit(Confidence.SURE))
        assertEquals(FeedbackTone.Right, (t.view as SessionView.Feedback).tone)

        // Committing stores the session, so the snapshot is derived again with this answer.
        repository.commit(SessionSlot.Main, t)
        val cell = repository.snapshot.value!!.derived.topics.getValue(topic).cells.getValue(cur.getString("cellId"))
        assertEquals(CellState.SCRATCH, cell.state)
        assertEquals(1, cell.recentAnswersV2.size)
    }
}
