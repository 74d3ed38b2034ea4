package com.ixdevia.student.spike.session

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.theme.Bl

/** Body text shown inside the ruled note. */
@Composable
fun ColumnScope.RuledNoteText() =
    Text(
        text = "ঠিক আছে — না জানা কোনো ভুল না। বইয়ের উত্তরটা মন দিয়ে দেখে নাও।",
        color = Bl.colors.textMain,
        style = Bl.type.body,
    )
