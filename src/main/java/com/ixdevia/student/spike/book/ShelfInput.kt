package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.delivery.CatalogueEntry
import com.ixdevia.student.spike.delivery.ContentState
import com.ixdevia.student.spike.delivery.DisplayBlock
import com.ixdevia.student.spike.delivery.InstalledPart
import com.ixdevia.student.spike.learn.bookdata.MyBook

/** Everything a shelf pass reads — bundled so the pass is a pure function of one snapshot. */
internal data class ShelfInput(
    val display: DisplayBlock,
    val extras: DisplayExtras,
    val listed: List<CatalogueEntry>,
    val installed: List<InstalledPart>,
    val state: ContentState,
    val myBooks: List<MyBook>,
    val runs: Map<String, DownloadRun> = emptyMap(),
        val failures: Map<String, PaperFailure> = emptyMap(),
        val blocked: Map<String, Set<String>> = emptyMap(),
        val configs: Map<String, ConfigMeta> = emptyMap(),
)
