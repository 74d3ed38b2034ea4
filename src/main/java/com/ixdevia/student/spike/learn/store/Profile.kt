package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.MyBook

/**
 * The learner's profile: onboarding answers, the study intention, goals,
 * sleep and reminder settings, gentle-mode flags, group and sync bookkeeping,
 * and an install id.
 *
 * Two sets record one-time UI moments:
 *  - [shownCeremonies]: celebration ids already shown.
 *  - [shownCoach]: coach-card ids already shown or dismissed.
 */
data class Profile(
    /** Stable anonymous install id. */
    val installId: String,

    // --- onboarding ---
    /** epoch-ms when onboarding finished, or null before it. */
    val onboardedAt: Long?,
    /** epoch-ms when the study intention was set, or null before it. */
    val intentionSetAt: Long?,

    // --- goal ---
    /** Primary goal: hsc | buet | medical | du. Stored as text key. */
    val goal: String?,

    /** ISO date (yyyy-MM-dd) of the exam. */
    val examDate: String?,

    /** The class chapter the student picked. Null until chosen. */
    val classChapterKey: String?,

    // --- intention ---
    /** "HH:mm" preferred study time. */
    val studyTime: String,
    /** Free-text preferred place. */
    val studyPlace: String,

    // --- commitment + weekly goal ---
    /** Session length in minutes. */
    val sessionMinutes: Int,
    /** The student's own weekly goal in days. */
    val weeklyGoalDays: Int,
    val pendingWeeklyGoal: Pair<Int, String>?,

    // --- reminders and sleep window ---
    val reminderEnabled: Boolean,
    val sleepStart: String,
    val sleepEnd: String,

    // --- gentle mode ---
    val bilingual: Boolean,
    val reduceMotion: Boolean,
    val haptics: Boolean,
    val breakReminders: Boolean,

    // --- group ---
    val nickname: String?,
    val groupId: String?,

    // --- one-time UI flags ---
    val shownCeremonies: Set<String>,
    val shownCoach: Set<String>,

    /** Whether the Confidence Meter explanation has been shown. */
    val confidenceExplained: Boolean,

    // --- sync bookkeeping ---
    val syncCursor: String?,
    val lastSyncAt: Long?,

    val sleepChosen: Boolean = false,
    /** Additional goals besides the primary one in [goal]. */
    val alsoGoals: Set<String> = emptySet(),
    /** The specific exam/program the primary goal resolves to. Null = none picked. */
    val goalId: String? = null,

    /** The chosen class-chapter topic. Null until chosen. */
    val classChapterTopicId: String? = null,

    /** Whether the student has already been asked for a class chapter. */
    val classChapterPrompted: Boolean = false,

    val examTargets: List<ExamTarget> = emptyList(),
    /** The student's personal book library. */
    val myBooks: List<MyBook> = emptyList(),

    /** Which official syllabus the student studies. Null until chosen. */
    val syllabusChoice: SyllabusChoice? = null,

    /** Cohort code. Null = solo. */
    val cohortCode: String? = null,

    /** Linked account id, once linked. */
    val accountId: String? = null,
    val consent: Consent = Consent.NONE,
    /** Per-key update timestamps. */
    val updatedAt: Map<String, Long> = emptyMap(),
) {
    /** Primary goal, falling back to hsc when none is set. */
    val effectiveGoal: String get() = goal ?: "hsc"

    /**
     * The fallback "hsc" in effectiveGoal is also the first entry of GOALS, so the fallback is
     * always one of the allowed families.
     */
    companion object {
        /** The allowed goal families. */
        val GOALS = listOf("hsc", "buet", "medical", "du")

        /**
         * defaults() uses the DEFAULT_ sleep pair, never the LEGACY_ pair. The legacy window 23:30
         * to 06:30 crosses midnight and spans 7 hours. The default window 00:30 to 07:00 falls
         * within one calendar day and spans 6.5 hours.
         */
        const val LEGACY_SLEEP_START = "23:30"
        const val DEFAULT_SLEEP_START = "00:30"
        const val LEGACY_SLEEP_END = "06:30"
        const val DEFAULT_SLEEP_END = "07:00"
        /**
         * Initial studyPlace in defaults(). It is stored as escaped Unicode, so an exact text
         * comparison against a saved studyPlace must use this same constant.
         */
        const val DEFAULT_PLACE = "\u09ac\u09be\u09b8\u09be\u09df \u09aa\u09dc\u09be\u09b0 \u099f\u09c7\u09ac\u09bf\u09b2\u09c7"

        /**
         * Fresh profile before onboarding. All onboarding, goal and sync fields start null, so
         * effectiveGoal reads "hsc" until a goal is set. Reminders start off and consent starts at
         * NONE. Defaults: a 25-minute session, a 5-day weekly goal and 20:00 study time.
         */
        fun defaults(installId: String = "") = Profile(
            installId = installId,
            onboardedAt = null,
            intentionSetAt = null,
            goal = null,
            examDate = null,
            classChapterKey = null,
            studyTime = "20:00",
            studyPlace = DEFAULT_PLACE,
            sessionMinutes = 25,
            weeklyGoalDays = 5,
            pendingWeeklyGoal = null,
            reminderEnabled = false,
            sleepStart = DEFAULT_SLEEP_START,
            sleepEnd = DEFAULT_SLEEP_END,
            bilingual = true,
            reduceMotion = false,
            haptics = true,
            breakReminders = true,
            nickname = null,
            groupId = null,
            shownCeremonies = emptySet(),
            shownCoach = emptySet(),
            confidenceExplained = false,
            syncCursor = null,
            lastSyncAt = null,
            sleepChosen = false,
            alsoGoals = emptySet(),
            goalId = null,
            classChapterTopicId = null,
            classChapterPrompted = false,
            examTargets = emptyList(),
            myBooks = emptyList(),
            syllabusChoice = null,
            cohortCode = null,
            accountId = null,
            consent = Consent.NONE,
            updatedAt = emptyMap(),
        )
    }
}
