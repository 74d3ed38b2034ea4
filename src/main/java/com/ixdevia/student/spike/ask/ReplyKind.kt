package com.ixdevia.student.spike.ask

/**
 * Every kind of reply an ask turn can carry. [wire] is the serialized name;
 * [of] reads it back.
 */
enum class ReplyKind(val wire: String) {
    Answered("answered"),

    NotInBook("notInBook"),

    Declined("declined"),

    Wellbeing("wellbeing"),

    Withheld("withheld"),

    BookOff("bookOff"),

    SelectFirst("selectFirst");

    /**
     * Unknown or null text gives null, so changing a wire value makes earlier stored values
     * unreadable.
     */
    companion object {
        /** Inverse of [wire]; null for an unknown token. */
        infix fun of(wire: String?): ReplyKind? = values().find { it.wire == wire }
    }
}
