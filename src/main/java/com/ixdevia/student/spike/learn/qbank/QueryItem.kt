package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.index.DisplayRef
import com.ixdevia.student.spike.learn.index.QKey

/** One matched question plus its join links. Optional fields use nullable types. */
data class QueryItem(
  val q: QKey,
  val canonicalGroupId: String?,
  val matchedSourceIds: List<String>,
  val matchedOccurrenceIds: List<String>,
  val display: DisplayRef?,
  val reference: ReferenceRow?,
  val printings: Int,
  val books: Int,
  val timesAskedInFilter: Int?,
  val timesAskedAll: Int?,
  val flags: Set<String>,
  val matched: Boolean = true,
  /** Display page row; null when no page was resolved. */
  val displayPage: ReferenceRow? = null,
  val score: Long? = null,
)
