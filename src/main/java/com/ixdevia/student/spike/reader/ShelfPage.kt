/*
 * Pairs a page stub with its paper and its loaded page, which may be null.
 */
package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.Page
import com.ixdevia.student.spike.learn.bookdata.PageStub

/** A page of the shelf. */
data class ShelfPage(val paper: LoadedPaper, val stub: PageStub, val page: Page?) {
  val pageId get() = stub.pageId
  /**
   * Built only from the stub, so it works even when page is null.
   */
  val chapter get() = ChapterKey(stub.bookId, stub.editionId, stub.bookChapterId)
}
