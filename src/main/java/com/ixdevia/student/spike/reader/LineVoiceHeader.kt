package com.ixdevia.student.spike.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.ixdevia.student.spike.ask.AskAiReply
import com.ixdevia.student.spike.ask.AskHost
import com.ixdevia.student.spike.ask.AskThreadKey
import com.ixdevia.student.spike.ask.AskThreads
import com.ixdevia.student.spike.ask.ReplyKind
import com.ixdevia.student.spike.ask.TurnState
import com.ixdevia.student.spike.ask.Via
import com.ixdevia.student.spike.ask.VoiceProblem
import com.ixdevia.student.spike.ask.VoiceState
import com.ixdevia.student.spike.ask.rememberVoiceInput
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The top of the passage sheet: ask about the selected lines by voice. It opens in the phase
 * [LineVoiceCopy.firstPhase] picks ("explain" the first time, then "listening" or "idle"); a
 * heard question long enough for [LineVoiceCopy.minWords] goes to the lines' Ask thread, and the
 * header then follows that thread's newest turn. [onAsk] opens the thread in the Ask sheet;
 * [onDismissAfterAsk] closes the sheet and leaves the way back to the thread.
 */
@Composable
internal fun LineVoiceHeader(
    shelf: BookShelf,
    refs: List<LineRef>,
    topicId: String?,
    bookId: String,
    host: AskHost,
    onDismissAfterAsk: (String) -> Unit,
    onAsk: (String, Boolean) -> Unit,
    onRevealAsked: (String) -> Unit,
) {
    val context = LocalContext.current
    val micAllowed = remember(context) {
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }
    val phase = rememberSaveable {
        mutableStateOf(LineVoiceCopy.firstPhase(LineVoiceCopy.explained(context), LineVoiceCopy.autoListen(context, micAllowed)))
    }
    val threadId = rememberSaveable { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val threads by AskThreads.threads.collectAsState()
    val thread = threads.firstOrNull { it.id == threadId.value }
    val key = remember(refs, bookId) { AskThreadKey.Line(refs.map { it.value }, bookId) }

    val mic = rememberVoiceInput { text, isFinal ->
        if (!isFinal) return@rememberVoiceInput
        if (LineVoiceCopy.words(text) < LineVoiceCopy.minWords(thread)) {
            note.value = LineVoiceCopy.TOO_SHORT
            phase.value = "idle"
            return@rememberVoiceInput
        }
        val (target, _) = AskThreads.voiceThread(key, topicId, bookId)
        val refused = AskThreads.ask(target.id, text, Via.Voice, host)
        if (refused == null) {
            threadId.value = target.id
            AskThreads.onScreen.value = target.id
            note.value = null
            phase.value = "thread"
        } else {
            note.value = refused.ifEmpty { LineVoiceCopy.HEARD_NOTHING }
            phase.value = "idle"
        }
    }
    DisposableEffect(mic) { LineVoiceHeaderMicDispose(mic) }
    DisposableEffect(Unit) { LineVoiceHeaderThreadDispose(threadId) }
    // A denied mic is remembered, so the next sheet does not start listening.
    val failed = mic.state as? VoiceState.Failed
    LaunchedEffect(failed) {
        if (failed?.problem == VoiceProblem.Denied) LineVoiceCopy.markDenied(context)
    }
    LaunchedEffect(Unit) {
        if (phase.value == "listening") mic.listen()
    }

    val c = Bl.colors
    Column(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag("line-voice"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (phase.value) {
            "explain" -> {
                Text(LineVoiceCopy.EXPLAIN, style = Bl.type.label, color = c.textMain, fontWeight = FontWeight.Bold)
                Text(LineVoiceCopy.EXPLAIN_BODY, style = Bl.type.small, color = c.textSub)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CleanCta(LineVoiceCopy.NOT_NOW, {
                        LineVoiceCopy.choose(context, false)
                        phase.value = "idle"
                    }, Modifier.weight(1f), quiet = true, small = true, testTag = "line-voice-not-now")
                    CleanCta(LineVoiceCopy.ALLOW, {
                        LineVoiceCopy.choose(context, true)
                        phase.value = "listening"
                        mic.listen()
                    }, Modifier.weight(1f), small = true, testTag = "line-voice-allow")
                }
            }
            else -> {
                val listening = mic.listening
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            note.value = null
                            if (listening) mic.cancel() else mic.listen()
                        }
                        .semantics { contentDescription = if (listening) LineVoiceCopy.MIC_STOP else LineVoiceCopy.MIC_START }
                        .testTag("line-voice-mic"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    MicCircle(listening)
                    Column(Modifier.weight(1f)) {
                        val (title, sub) = when {
                            listening -> LineVoiceCopy.LISTENING to LineVoiceCopy.LISTENING_SUB
                            failed?.problem == VoiceProblem.Denied -> LineVoiceCopy.MIC_DENIED to LineVoiceCopy.MIC_DENIED_SUB
                            failed != null -> LineVoiceCopy.HEARD_NOTHING to LineVoiceCopy.MIC_OFF_SUB
                            note.value != null -> note.value!! to LineVoiceCopy.MIC_OFF_SUB
                            else -> LineVoiceCopy.TAP_TO_SPEAK to null
                        }
                        Text(title, style = Bl.type.label, color = c.textMain, fontWeight = FontWeight.Bold)
                        if (sub != null) Text(sub, style = Bl.type.small, color = c.textSub)
                    }
                }
                val turn = thread?.turns?.lastOrNull()
                if (phase.value == "thread" && turn != null) {
                    Text(LineVoiceCopy.YOUR_QUESTION + ": " + turn.q, style = Bl.type.small, color = c.textSub)
                    val reply = turn.reply
                    val line = when {
                        turn.st == TurnState.Pending -> LineVoiceCopy.THINKING
                        turn.st == TurnState.Error -> LineVoiceCopy.FAILED
                        reply == null -> null
                        reply.kind == ReplyKind.Answered -> reply.answer
                        reply.kind == ReplyKind.BookOff -> LineVoiceCopy.unanswered(AskAiReply.BookOff)
                        else -> LineVoiceCopy.unanswered(AskAiReply.NotInBook)
                    }
                    if (line != null) {
                        Text(line, Modifier.testTag("line-voice-reply"), style = Bl.type.body, color = c.textMain)
                    }
                    val id = threadId.value
                    if (id != null && turn.st != TurnState.Pending) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CleanCta(BookReaderCopy.ASK_MORE, { onAsk(id, false) }, Modifier.weight(1f), small = true, testTag = "line-voice-open")
                            CleanCta(BookReaderCopy.CLOSE, { onDismissAfterAsk(id) }, Modifier.weight(1f), quiet = true, small = true, testTag = "line-voice-done")
                        }
                    }
                }
            }
        }
    }
}
