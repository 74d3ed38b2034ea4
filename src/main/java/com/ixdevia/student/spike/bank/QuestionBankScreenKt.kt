package com.ixdevia.student.spike.bank

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.report.ReportKind

/**
 * Public const values are inlined into callers at compile time.
 */
const val BANK_SURFACE = "bank"

private const val SEPARATOR = " · "

/** Report kinds used by the bank surface. */
private val BANK_REPORT_KINDS = listOf(
    ReportKind.Text,
    ReportKind.Answer,
    ReportKind.Source,
    ReportKind.Link,
    ReportKind.Rights,
    ReportKind.Other,
)

/**
 * Copies ExamType.label, so only size, weight and line height differ from that style.
 */
private val LINK_STYLE =
    ExamType.label.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)
