package com.ixdevia.student.spike.feedback

import androidx.compose.runtime.MutableState

/**
 * Submit: send, then show the receipt or keep the error. The form clears
 * only on an accepted submission; on failure the written text stays.
 */
internal suspend fun submitFeedback(
    request: FeedbackLaunch,
    kind: MutableState<String>,
    text: MutableState<String>,
    image: MutableState<ByteArray?>,
    attach: MutableState<Boolean>,
    token: MutableState<String>,
    submitting: MutableState<Boolean>,
    receipt: MutableState<String?>,
    page: MutableState<String>,
    formError: MutableState<String?>,
) {
    val result =
        FeedbackGraph.submit(
            kind.value,
            request.where,
            text.value,
            if (attach.value) image.value else null,
            token.value,
        )
    // Cleared on both outcomes so the form can be submitted again after success or failure.
    submitting.value = false

    // Null result means the send failed.
    if (result != null) {
        receipt.value = result
        page.value = "receipt"

        text.value = ""

        image.value = null

        attach.value = false

    } else {

        // Prefers the error published by FeedbackGraph, else a generic message. Kind, text and
        // image are kept for a retry.
        formError.value = FeedbackGraph.state.value.message ?: "পাঠানো যায়নি। আবার চেষ্টা করো।"

    }
}
