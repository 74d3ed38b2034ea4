package com.ixdevia.student.spike.wellbeing

import com.ixdevia.student.spike.learn.config.ConfigHelpline
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.text.bnDigits
import java.time.Instant
import java.time.ZoneId

/**
 * Builds the wellbeing/helpline screen data from config, falling back to the built-in legacy default
 * when config is absent or yields no usable helplines.
 */
object WellbeingModel {
    fun of(config: ProductConfig?): WellbeingUi {
        val overview = config?.helplines
        // A wellbeing section with no tips is ignored entirely, including its title.
        val wb = config?.wellbeing?.takeIf { it.tips.isNotEmpty() }
        val applied =
            if (overview == null || overview.helplines.isEmpty()) {
                legacy()
            } else {
                WellbeingUi(
                    helplines = overview.helplines.mapNotNull(::card),
                    emergencyTitle = overview.emergency.title,
                    emergencyDescription = overview.emergency.description,
                    emergencyDialUri = overview.emergency.dialUri,
                    statusOpen = overview.statusOpen,
                    statusClosed = overview.statusClosed,
                    footnote = overview.footnote,
                    tipsTitle = "ঘুম আর বিরতি",
                    tips = WellbeingCopy.TIPS,
                )
            }
        // No usable helpline left: the legacy default is shown as is, without config tips.
        if (applied.helplines.isEmpty()) return legacy()
        // Config tips also replace the tips of the legacy default when config has no helplines;
        // only the all-entries-dropped case above skips them.
        return if (wb == null) {
            applied
        } else {
            // Only the second element of each tip pair is shown; a blank title falls back to the
            // built-in one.
            applied.copy(tipsTitle = wb.title.ifBlank { "ঘুম আর বিরতি" }, tips = wb.tips.map { it.second })
        }
    }

    /** [zone] is pre-resolved here; an unparseable helpline zone drops the entry. */
    private fun card(c: ConfigHelpline): HelplineCardUi? =
        runCatching { ZoneId.of(c.zone) }.getOrNull()?.let { z ->
            HelplineCardUi(
                helplineId = c.helplineId,
                name = c.name,
                description = c.description,
                phoneLine = c.phoneLine,
                hoursLine = c.hoursLine,
                dialUri = c.dialUri,
                openFromMinute = c.openFromMinute,
                openUntilMinute = c.openUntilMinute,
                zone = z,
            )
        }

    /** Built-in default used when config has no usable helplines. */
    fun legacy(): WellbeingUi =
        WellbeingUi(
            helplines =
                listOf(
                    HelplineCardUi(
                        helplineId = "kaan-pete-roi",
                        name = Helplines.KAAN_PETE_ROI.name,
                        description = Helplines.KAAN_PETE_ROI.description,
                        phoneLine = Helplines.KAAN_PETE_ROI.phoneLine,
                        hoursLine = Helplines.KAAN_PETE_ROI.hoursLine,
                        dialUri = Helplines.KAAN_PETE_ROI.dialUri,
                        openFromMinute = Helplines.KAAN_PETE_ROI.openFromMinute,
                        openUntilMinute = Helplines.KAAN_PETE_ROI.openUntilMinute,
                        zone = Helplines.ZONE,
                    ),
                ),
            emergencyTitle = "জরুরি বিপদে: ৯৯৯",
            emergencyDescription = "জাতী\u09df জরুরি সেবা; বিনামূল্যে",
            emergencyDialUri = "tel:999",
            statusOpen = "এখন খোলা",
            statusClosed = Helplines.STATUS_CLOSED,
            footnote = "তথ্য যাচাই: সেপ্টেম্বর ২০২৬। নম্বর বদলাতে পারে — kaanpeteroi.org-এ মিলি\u09dfে নিও।",
            tipsTitle = "ঘুম আর বিরতি",
            tips = WellbeingCopy.TIPS,
        )

    /** Minute of the day (0..1439) of the epoch-millis [now] in [zone]. */
    fun minute(
        now: Long,
        zone: ZoneId,
    ): Int {
        val t = Instant.ofEpochMilli(now).atZone(zone).toLocalTime()
        // Seconds are dropped, so 13:45:59 gives 825.
        return t.hour * 60 + t.minute
    }

    /** Is [minute] inside `[openFromMinute, openUntilMinute)`; a window ending before it starts wraps past midnight. */
    fun openAt(
        card: HelplineCardUi,
        minute: Int,
    ): Boolean {
        val from = card.openFromMinute
        val until = card.openUntilMinute
        // When from equals until the range is empty, so the line is never open. A wrapping window
        // 1320..120 (22:00–02:00) is open at 1410 and at 60, but closed at 180.
        return if (from <= until) minute in from..<until else minute >= from || minute < until
    }

    fun status(
        ui: WellbeingUi,
        card: HelplineCardUi,
        now: Long,
    ): HelplineStatus {
        // The minute is taken in the card's own zone, not the device zone, so the status matches
        // the helpline's local hours.
        val open = openAt(card, minute(now, card.zone))
        return HelplineStatus(open = open, text = if (open) ui.statusOpen else ui.statusClosed)
    }

    /** Bengali-digit number string for display (e.g. `"tel:999"` → `"৯৯৯"`). */
    fun shownNumber(dialUri: String): String {
        // A URI without the prefix is converted whole.
        val plain = dialUri.removePrefix("tel:")
        return bnDigits(plain)
    }
}
