package com.ixdevia.student.spike.reader

/** Search results collected under one title. */
data class SearchRowGroup(val title: String, val rows: List<SearchRow>)
