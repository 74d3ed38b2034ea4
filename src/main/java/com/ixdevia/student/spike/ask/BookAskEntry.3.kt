package com.ixdevia.student.spike.ask

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.ixdevia.student.spike.learn.book.AskMcq
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.LearningRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun getDraftText(state: MutableState<String>): String {
    return state.value
}

private fun getTopicText(state: MutableState<String>): String {
    return state.value
}

private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getReply(state: MutableState<String?>): String? {
    return state.value
}

private fun getNotice(state: MutableState<String?>): String? {
    return state.value
}

private fun isCopied(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCopied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedIndex(state: MutableState<Int?>): Int? {
    return state.value
}

private fun getChipText(state: MutableState<String>): String {
    return state.value
}

private fun getTurnCount(state: MutableIntState): Int {
    return state.intValue
}

private fun isMicOn(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMicOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMcq(state: MutableState<AskMcq>): AskMcq {
    return state.value
}

private fun isExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isScrolled(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setScrolled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPendingIndex(state: MutableIntState): Int {
    return state.intValue
}

fun isRevealed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRevealed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getInputValue(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

private fun getErrorText(state: MutableState<String>): String {
    return state.value
}

private fun getHint(state: MutableState<String>): String {
    return state.value
}

private fun send(thread: AskThread?, host: AskHost, controller: SoftwareKeyboardController?, manager: FocusManager, input: MutableState<TextFieldValue>, reply: MutableState<String?>, notice: MutableState<String?>, open: MutableState<Boolean>, turnCount: MutableIntState, text: String, via: Via?) {
    if (thread != null) {
        // When the caller gives no channel, a dictated thread is sent as Voice and any other
        // thread as Text.
        val via2 = via ?: if (thread.dictated) Via.Voice else Via.Text
        // A null result means the question was accepted.
        val ask = AskThreads.ask(thread.id, text, via2, host)
        // Once the question is accepted, the keyboard is hidden, focus is dropped, the field,
        // reply, notice and draft are cleared, and the turn count is set from the thread's turns
        // as read after the ask call.
        if (ask == null) {
            controller?.hide()
            manager.clearFocus()
            setInput(input, TextFieldValue(""))
            setReply(reply, null)
            setNotice(notice, null)
            setOpen(open, false)
            AskThreads.setDraft(thread.id, "", false)
            setTurnCount(turnCount, thread.turns.size)
            return
        }
        // A non-null result means the question was not accepted. An empty result shows nothing,
        // while any other text is shown as the reply. Either way the input and the draft stay as
        // typed.
        if (ask != "") {
            setReply(reply, ask)
        }
    }
}

private fun edit(draftId: String?, input: MutableState<TextFieldValue>, reply: MutableState<String?>, notice: MutableState<String?>, thread: AskThread?, host: AskHost, controller: SoftwareKeyboardController?, manager: FocusManager, open: MutableState<Boolean>, turnCount: MutableIntState, value: TextFieldValue) {
    // enter() gives back the cleaned text and whether it should be sent now.
    val (component1, component2) = AskLogic.enter(value.text)
    // When enter() leaves the text unchanged, the incoming value is kept with its own selection
    // and composition. Otherwise the caret moves to the end, so it never sits past the end of the
    // shorter cleaned text.
    setInput(input, if (component1 == value.text) value else TextFieldValue(component1, TextRange(component1.length)))
    if (getReply(reply) != null) {
        setReply(reply, null)
    }
    // The notice is cleared only when the raw text is non-empty, so an empty field keeps any
    // notice that is showing.
    if (value.text.isNotEmpty()) {
        setNotice(notice, null)
    }
    if (draftId != null) {
        // The draft is flagged as dictated only while the thread is dictated and the cleaned text
        // is not blank, so emptying the field drops the flag.
        if (thread == null || !thread.dictated || component1.isBlank()) {
            AskThreads.setDraft(draftId, component1, false)
        } else {
            AskThreads.setDraft(draftId, component1, true)
        }
    }
    // No channel is passed here, so send() picks Voice or Text from the thread's dictated flag.
    if (component2) {
        send(thread, host, controller, manager, input, reply, notice, open, turnCount, component1, null)
    }
}

private fun newAlap(thread: AskThread?,
                    key: AskThreadKey,
                    topicId: String?,
                    originBook2: String?,
                    scope: CoroutineScope,
                    threadId: MutableState<String>,
                    busy: MutableState<Boolean>,
                    open: MutableState<Boolean>,
                    reply: MutableState<String?>,
                    tab: MutableState<String>,
                    requester: FocusRequester) {
    if (thread != null) {
        // A "new-thread" event is sent only when the old thread had turns. Leaving an empty thread
        // sends nothing.
        val askThread = if (thread.turns.isNotEmpty()) thread else null
        if (askThread != null) {
            AskEvents.signal(askThread, null, "new-thread")
        }
    }
    // The new thread keeps the current thread's topic and origin book, falling back to the given
    // values only when those are null.
    val topic = thread?.topicId ?: topicId
    val originBook = thread?.originBook ?: originBook2
    setThreadId(threadId, AskThreads.newThread(key, topic, originBook).id)
    setBusy(busy, false)
    setOpen(open, false)
    setReply(reply, null)
    setTab(tab, "chat")
    scope.launch {
        // Focus is requested 150 ms after the state change. requestFocus throws when the requester
        // is not attached, and that failure is ignored.
        delay(150L)
        runCatching { requester.requestFocus() }
    }
}

private fun bookAnswer(scope: CoroutineScope,
                       engine: BookEngine,
                       myBooks: List<MyBook>,
                       repository: LearningRepository,
                       reveal: State<(String) -> Unit>,
                       cite: State<(String, String) -> Unit>,
                       item: String) {
    scope.launch {
        // The book lookup runs on Dispatchers.Default, and the code after it resumes on the
        // scope's own context.
        val line: LineRef? = withContext(Dispatchers.Default) {
            engine.answerLine(item, myBooks)
        }
        // When no line is found, nothing is recorded, revealed or cited.
        val ref = line?.value ?: return@launch
        // If recording the reveal fails, the failure is swallowed and the answer is still revealed
        // and cited.
        runCatching {
            val event: AnswerShownEvent = engine.revealEvent(QKey(item, null), null, "ask",
                repository.clock.now(), repository.clock.zone())
            repository.recordReveal(event)
        }
        reveal.value(item)
        cite.value("book:$ref", ref)
    }
}

private fun chip(topicId: String?,
                 scope: CoroutineScope,
                 engine: BookEngine,
                 myBooks: List<MyBook>,
                 repository: LearningRepository,
                 reveal: State<(String) -> Unit>,
                 cite: State<(String, String) -> Unit>,
                 thread: AskThread?,
                 host: AskHost,
                 controller: SoftwareKeyboardController?,
                 manager: FocusManager,
                 input: MutableState<TextFieldValue>,
                 reply: MutableState<String?>,
                 notice: MutableState<String?>,
                 open: MutableState<Boolean>,
                 turnCount: MutableIntState,
                 text: String) {
    // Only this one fixed label opens the book answer for the topic, and it does nothing when
    // topicId is null. Every other chip text is sent as a question through Via.Chip.
    if (text == "\u09ac\u0987\u09df\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u0996\u09cb") {
        if (topicId != null) {
            bookAnswer(scope, engine, myBooks, repository, reveal, cite, topicId)
        }
    } else {
        send(thread, host, controller, manager, input, reply, notice, open, turnCount, text, Via.Chip)
    }
}

private fun onMicResult(draftId: String?,
                        scope: CoroutineScope,
                        input: MutableState<TextFieldValue>,
                        requester: FocusRequester,
                        text: String,
                        isFinal: Boolean) {
    // Interim and final results both replace the whole field and select all of it, so the next
    // keystroke overwrites the dictated text.
    setInput(input, TextFieldValue(text, TextRange(0, text.length)))
    if (isFinal) {
        // Only a final result is stored as a dictated draft.
        if (draftId != null) {
            AskThreads.setDraft(draftId, text, true)
        }
        scope.launch {
            runCatching { requester.requestFocus() }
        }
    }
}

private fun onAlapConfirm(thread: AskThread?,
                          startNew: Boolean,
                          key: AskThreadKey,
                          topicId: String?,
                          originBook: String?,
                          scope: CoroutineScope,
                          threadId: MutableState<String>,
                          busy: MutableState<Boolean>,
                          open: MutableState<Boolean>,
                          reply: MutableState<String?>,
                          tab: MutableState<String>,
                          requester: FocusRequester) {
    if (thread == null) {
        return
    }
    if (startNew) {
        newAlap(thread, key, topicId, originBook, scope, threadId, busy, open, reply, tab, requester)
    } else if (thread.turns.isNotEmpty()) {
        setBusy(busy, true)
    }
}

private fun onTypeDone(done: SnapshotStateMap<Int, Boolean>,
                       index: Int,
                       turnCount: MutableIntState) {
    done[index] = true
    // -1 is below every turn index, so after typing finishes no turn matches the count.
    setTurnCount(turnCount, -1)
}

private fun onCiteClick(askThread: AskThread,
                        index: Int,
                        cite: State<(String, String) -> Unit>,
                        ref: String) {
    AskEvents.signal(askThread, index, "cite")
    cite.value("book:$ref", ref)
}

private fun onRetryClick(thread: AskThread,
                         host: AskHost,
                         index: Int,
                         turnCount: MutableIntState) {
    if (AskThreads.retry(thread.id, host)) {
        // The turn count moves to this index only when the retry is accepted.
        setTurnCount(turnCount, index)
    }
}

private fun onCopyClick(manager: ClipboardManager,
                        thread: AskThread,
                        index: Int,
                        copied: MutableState<Boolean>,
                        text: String) {
    // A fixed attribution line is appended after a blank line to every copied answer.
    manager.setText(AnnotatedString(text + "\n\n(Boial AI \u0989\u09a4\u09cd\u09a4\u09b0 \u00b7 \u099b\u09be\u09aa\u09be \u09b2\u09c7\u0996\u09be \u09a8\u09df)"))
    setCopied(copied, true)
    AskEvents.signal(thread, index, "copy")
}

private fun onItemOpen(scope: CoroutineScope,
                       thread: AskThread,
                       index: Int,
                       repository: LearningRepository,
                       engine: BookEngine,
                       reveal: State<(String) -> Unit>,
                       item: String) {
    scope.launch {
        // If recording the reveal fails, the failure is swallowed, and the signal and reveal still
        // run.
        runCatching {
            val event: AnswerShownEvent = engine.revealEvent(QKey(item, null), null, "ask",
                repository.clock.now(), repository.clock.zone())
            repository.recordReveal(event)
        }
        AskEvents.signal(thread, index, "reveal")
        reveal.value(item)
    }
}
