/*
 * Bridges the platform speech recognizer into Compose: rememberVoiceInput keeps one VoiceInput
 * across recompositions and reinstalls its start and stop lambdas, while beginListening attaches a
 * listener that writes level and state onto that object and forwards text through onText. Start
 * prefers a scripted transcript, then listens directly if RECORD_AUDIO is granted, and otherwise
 * asks for the permission first. Recognizer and permission failures become VoiceState.Failed
 * instead of exceptions.
 */
package com.ixdevia.student.spike.ask

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Wraps the [SpeechRecognizer] + mic permission. It listens in the bn-BD locale, streams live results
 * to [onText], and exposes a [VoiceInput] with start/stop and the failure state to render.
 */
@Composable
fun rememberVoiceInput(onText: (text: String, isFinal: Boolean) -> Unit): VoiceInput {
    val context = LocalContext.current
    val voice = remember { VoiceInput() }
    // rememberUpdatedState lets listener callbacks and lambdas created earlier always call the
    // latest onText.
    val emit = rememberUpdatedState(onText)
    // A recognizer is created only when the context changes. It is null when no recognition
    // service exists or creation throws, which beginListening reports as Unavailable.
    val recognizer = remember(context) {
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            runCatching { SpeechRecognizer.createSpeechRecognizer(context) }.getOrNull()
        } else {
            null
        }
    }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            beginListening(recognizer, voice, context, emit)
        } else {
            voice.state = VoiceState.Failed(VoiceProblem.Denied) // degrade — the text path stays intact
        }
    }

    // Reassigned on every recomposition, so the lambda captures the current launcher, recognizer
    // and emit.
    voice.start = {
        val scripted = VoiceTestSeam.next() // instrumented runs drive this, not the real service
        when {
            scripted != null -> {
                voice.state = VoiceState.Listening
                // Listening is set and immediately replaced. An empty transcript yields
                // Failed(NoSpeech). Otherwise state returns to Idle and the text is emitted once
                // as partial, then once as final.
                voice.state =
                    if (scripted.isEmpty()) VoiceState.Failed(VoiceProblem.NoSpeech) else VoiceState.Idle
                if (scripted.isNotEmpty()) {
                    emit.value(scripted, false)
                    emit.value(scripted, true)
                }
            }
            hasMic(context) -> beginListening(recognizer, voice, context, emit)
            else -> runCatching { launcher.launch(Manifest.permission.RECORD_AUDIO) }
                .onFailure { voice.state = VoiceState.Failed(VoiceProblem.Denied) }
        }
    }
    // Only Listening drops to Idle, so a Failed state set by an error stays visible after stop.
    voice.stop = {
        runCatching { recognizer?.stopListening() } // finalizes the partial → a final text arrives
        if (voice.state == VoiceState.Listening) voice.state = VoiceState.Idle
        voice.level = 0f
    }

    // Keyed on the recognizer, so the old instance is released when the context changes or the
    // composable leaves.
    DisposableEffect(recognizer) {
        onDispose { runCatching { recognizer?.cancel(); recognizer?.destroy() } }
    }
    return voice
}

/**
 * Each call sets a fresh listener on the shared recognizer, replacing the previous one, and that
 * listener mutates voice directly.
 */
private fun beginListening(
    recognizer: SpeechRecognizer?,
    voice: VoiceInput,
    context: Context,
    emit: State<(text: String, isFinal: Boolean) -> Unit>,
) {
    if (recognizer == null) {
        voice.state = VoiceState.Failed(VoiceProblem.Unavailable) // no speech service on this device
        return
    }
    voice.level = 0f
    voice.state = VoiceState.Listening
    recognizer.setRecognitionListener(
        object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}

            override fun onBeginningOfSpeech() {}

            override fun onRmsChanged(rmsdB: Float) {
                voice.level = VoiceLogic.level(rmsdB)
            }

            override fun onBufferReceived(buffer: ByteArray?) {}

            override fun onEndOfSpeech() {
                voice.level = 0f
            }

            override fun onError(error: Int) {
                voice.level = 0f
                // The guard keeps an error that arrives after stop or after results from
                // overwriting Idle.
                if (voice.state == VoiceState.Listening) voice.state = VoiceState.Failed(VoiceLogic.problem(error))
            }

            override fun onResults(results: Bundle?) {
                voice.level = 0f
                val text = VoiceLogic.best(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION))
                // A bundle with no usable text counts as NoSpeech rather than emitting an empty
                // final.
                voice.state = if (text == null) VoiceState.Failed(VoiceProblem.NoSpeech) else VoiceState.Idle
                text?.let { emit.value(it, true) } // the final text
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val text = VoiceLogic.best(partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION))
                text?.let { emit.value(it, false) } // progressive words
            }

            override fun onEvent(eventType: Int, params: Bundle?) {}
        },
    )
    // Partial results feed onPartialResults. One alternative is enough because best only uses the
    // first non-blank entry.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, VoiceLogic.LANGUAGE)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, VoiceLogic.LANGUAGE)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        .putExtra("calling_package", context.packageName)
    // Starting may fail → degrade gracefully, never crash.
    runCatching { recognizer.startListening(intent) }
        .onFailure { voice.state = VoiceState.Failed(VoiceProblem.Unavailable) }
}

/**
 * Checked on each start, so a permission changed in settings is picked up.
 */
fun hasMic(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/** Opens this app's system settings page. */
fun openAppSettings(context: Context) {
    // A failure to open settings is swallowed. The new-task flag lets a non-activity context start
    // it.
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
