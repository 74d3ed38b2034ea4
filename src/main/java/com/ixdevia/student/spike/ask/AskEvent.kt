package com.ixdevia.student.spike.ask

/**
 * One append-only memory event. Every event carries an [id] and a
 * timestamp [at].
 */
sealed interface AskEvent {
    /**
     * Every kind must supply id, so code holding any AskEvent can read it without a type check.
     * Because the interface is sealed, a when over AskEvent can be exhaustive, and adding a kind
     * makes each such when handle it.
     */
    val id: String
    /**
     * Every kind supplies at as well. Turn also carries a separate turnAt, so the two values need
     * not be equal.
     */
    val at: Long

    /** One read of one page. */
    data class Read(
        override val id: String,
        override val at: Long,
        val pageId: String,
        val bookId: String,
        val releaseId: String,
        /** the day the read counted for */
        val day: String,
        val activeSec: Int,
    ) : AskEvent

    /**
     * One answer: the question, the lines it was answered from, its outcome
     * and the returned text.
     */
    data class Turn(
        override val id: String,
        override val at: Long,
        /** thread id shared by the turns of one conversation */
        val thread: String,
        val turn: Int,
        val turnAt: Long,
        val attempt: Int,
        val src: String,
        val key: String,
        val bookId: String?,
        val topicId: String?,
        val questionId: String?,
        val lines: List<AskAiPageLines>,
        val q: String,
        val via: String,
        val chip: String?,
        val status: String,
        val code: String? = null,
        /** one of [CARE_NONE], [CARE_MILD], [CARE_URGENT] */
        val care: String = CARE_NONE,
        val local: AskLocalEntry? = null,
        /** optional answer text */
        val a: String? = null,
        val faq: AskFaqRef? = null,
    ) : AskEvent

    /** A typed student signal, optionally tied to a thread, turn or faq. */
    data class Signal(
        override val id: String,
        override val at: Long,
        val signal: String,
        val thread: String? = null,
        val turnId: String? = null,
        val faq: AskFaqRef? = null,
        val reason: String? = null,
        val note: String? = null,
        val value: String? = null,
    ) : AskEvent

    /** One draw event of an inference run. */
    data class Draw(
        override val id: String,
        override val at: Long,
        /** thread id */
        val thread: String,
        /** id of the inference run */
        val turnId: String,
        val ev: String,
        val use: String,
        val skin: String? = null,
        val code: String? = null,
        val mode: String? = null,
    ) : AskEvent

    /** A resource measurement, with optional network state. */
    data class Res(
        override val id: String,
        override val at: Long,
        val res: String,
        val v: Int,
        val ev: String,
        val from: String? = null,
        val pos: Int? = null,
        val dur: Int? = null,
        val q: String? = null,
        val bytes: Long? = null,
        val host: String? = null,
        val k: Int? = null,
        val solved: Boolean? = null,
        val hint: Boolean? = null,
        val kind: String? = null,
        val note: String? = null,
        val net: String? = null,
        val speed: Int? = null,
    ) : AskEvent

    /**
     * Turn.care is a plain String, so any value is accepted; only these three are named, and
     * CARE_NONE is the default. Being const, the strings are inlined into callers at compile time.
     */
    companion object {
        // Values for Turn.care.
        const val CARE_NONE = "none"
        const val CARE_MILD = "mild"
        const val CARE_URGENT = "urgent"
    }
}
