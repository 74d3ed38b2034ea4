package com.ixdevia.student.spike.session

import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.card.LearnIcons
import com.ixdevia.student.spike.ui.clean.SessionParts
import com.ixdevia.student.spike.ui.theme.Bl

/** Dot with the message-question icon in the sky colors. */
@Composable
fun QuestionDot() =
    SessionParts.Dot(
        icon = LearnIcons.messageQuestion,
        fill = Bl.colors.skySoft,
        tint = Bl.colors.skyInk,
    )
