package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.learn.store.LearningSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Maps each snapshot to what the shelf reflects — paper progress and the chosen
 * books — and drops repeats, so snapshot changes the shelf does not show emit
 * nothing. A missing snapshot maps to no content.
 */
internal fun Flow<LearningSnapshot?>.shelfContentChanges(): Flow<ShelfContent?> =
    map { snapshot -> snapshot?.let { ShelfContent(it.papers, it.profile.myBooks) } }.distinctUntilChanged()
