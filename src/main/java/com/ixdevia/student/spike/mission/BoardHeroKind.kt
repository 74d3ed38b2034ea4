package com.ixdevia.student.spike.mission

/** The hero line's kind. */
enum class BoardHeroKind {
    /** Items are due for review. */
    Review,

    Read,

    /**
     * Scout, Fill, Mixed and Boss share names with BoardCta.Kind launch modes.
     */
    Scout,
    Fill,

    Mixed,

    Boss,

    Wait,

    /** No hero CTA renders in this state. */
    Sealed,

    /** A ready launch; unlike [NoLoop], the hero CTA remains active. */
    Start,

    /** Nothing to launch, but not sealed. */
    NoLoop,
}
