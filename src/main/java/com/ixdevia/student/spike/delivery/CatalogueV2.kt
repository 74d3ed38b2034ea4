/*
 * Catalogue with version, display block and entries; EMPTY has a blank version and no entries.
 */
package com.ixdevia.student.spike.delivery

data class CatalogueV2(
    val catalogueVersion: String,
    val display: DisplayBlock,
    val entries: List<CatalogueEntry>,
) {
    companion object {
        val EMPTY = CatalogueV2("", DisplayBlock.EMPTY, emptyList())
    }
}
