package com.ixdevia.student.spike.ask

object AskAvailabilityRules {
    fun of(online: Boolean, unreachable: Boolean): AskAvailability =
        when {
            // Online is tested first, so it wins even when unreachable is also set.
            online -> AskAvailability.On
            unreachable -> AskAvailability.Offline
            else -> AskAvailability.Off
        }

    /** The live value, derived from the current capability state. */
    fun current(): AskAvailability =
        of(AskAiGraph.online(AskCapability.online.value), AskCapability.offline.value)

    /** Only an available AI may show the assist row. */
    fun assists(a: AskAvailability): Boolean = a == AskAvailability.On

    /** What the row says instead, whenever it does not render. */
    fun line(a: AskAvailability): String? = when (a) {
        // When the AI is on, the row renders and no replacement line is shown.
        AskAvailability.On -> null
        AskAvailability.Off -> "AI এখন বন্ধ"
        AskAvailability.Offline -> "ইন্টারনেট নেই"
    }
}
