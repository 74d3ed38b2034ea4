package com.ixdevia.student.spike.reader

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.resources.ResourceIcons
import com.ixdevia.student.spike.ui.clean.RowLead
import com.ixdevia.student.spike.ui.icons.BlIcons

/**
 * Top-level val, so the lambda is created once and every caller gets the same reference on each
 * recomposition.
 */
internal val rowLeadSearch527: @Composable () -> Unit = { RowLead(BlIcons.search) }

/**
 * Film, bookmark, listChecks and bookOpen leads also repeat under different suffixes, and each
 * copy can be changed without touching the others.
 */
internal val rowLeadFilm457: @Composable () -> Unit = { RowLead(ResourceIcons.film) }

/**
 * Draws the same icon as rowLeadHistory553 and rowLeadHistory451, but each is its own lambda
 * object, so changing this one leaves those two as they are.
 */
internal val rowLeadHistory745: @Composable () -> Unit = { RowLead(BookReaderIcons.history) }

internal val rowLeadPlay532: @Composable () -> Unit = { RowLead(ResourceIcons.play) }

internal val rowLeadSend520: @Composable () -> Unit = { RowLead(BlIcons.send) }

internal val rowLeadList429: @Composable () -> Unit = { RowLead(ResourceIcons.list) }

internal val rowLeadBookmark682: @Composable () -> Unit = { RowLead(BookReaderIcons.bookmark) }

internal val rowLeadBookOpen713: @Composable () -> Unit = { RowLead(BlIcons.bookOpen) }

internal val rowLeadHistory553: @Composable () -> Unit = { RowLead(BookReaderIcons.history) }

internal val rowLeadFilm544: @Composable () -> Unit = { RowLead(ResourceIcons.film) }

internal val rowLeadHistory451: @Composable () -> Unit = { RowLead(BookReaderIcons.history) }

internal val rowLeadFlag464: @Composable () -> Unit = { RowLead(BlIcons.flag) }

internal val rowLeadBookmark459: @Composable () -> Unit = { RowLead(BookReaderIcons.bookmark) }

internal val rowLeadFilm540: @Composable () -> Unit = { RowLead(ResourceIcons.film) }

internal val rowLeadUsers564: @Composable () -> Unit = { RowLead(BlIcons.users) }

internal val rowLeadLayers448: @Composable () -> Unit = { RowLead(BookReaderIcons.layers) }

internal val rowLeadListChecks525: @Composable () -> Unit = { RowLead(BlIcons.listChecks) }

internal val rowLeadMessageCircle550: @Composable () -> Unit = { RowLead(BookReaderIcons.messageCircle) }

internal val rowLeadLibrary547: @Composable () -> Unit = { RowLead(BookReaderIcons.library) }

internal val rowLeadBookmark529: @Composable () -> Unit = { RowLead(BookReaderIcons.bookmark) }

internal val rowLeadListChecks446: @Composable () -> Unit = { RowLead(BlIcons.listChecks) }

internal val rowLeadBookOpen567: @Composable () -> Unit = { RowLead(BlIcons.bookOpen) }
