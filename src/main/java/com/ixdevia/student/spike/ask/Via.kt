package com.ixdevia.student.spike.ask

/** How an ask was delivered, with its wire tag. `chip` = tapped a suggestion chip. */
enum class Via(val wire: String) {
    Text("text"), Voice("voice"), Chip("chip"),
    Local("local"),
    Faq("faq");

    /**
     * Unknown tags give null instead of throwing, unlike valueOf.
     */
    companion object { fun of(s: String): Via? = entries.firstOrNull { it.wire == s } }
}
