/*
 * Captures eight values (navigator, repository, snapshot, engine, paper, text, callback and value)
 * in a function object of type (Any, Any) -> Any so they travel as one value. Each call forwards
 * them in declaration order to questionBankLambda13, followed by its two arguments.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.runtime.Composer
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot

internal class QuestionBankLambda13(
  private val navigator: Navigator,
  private val repository: LearningRepository,
  private val snapshot: LearningSnapshot,
  private val engine: BookEngine,
  private val paper: LoadedPaper,
  private val text: String,
  private val callback: (Any?) -> Any?,
  private val value: Int,
) : (Any, Any) -> Any {
  /**
   * The first argument must be a Composer and the second an Int, or the casts throw
   * ClassCastException before questionBankLambda13 runs.
   */
  override fun invoke(p1: Any, p2: Any): Any = questionBankLambda13(
    navigator,
    repository,
    snapshot,
    engine,
    paper,
    text,
    callback,
    value,
    p1 as Composer,
    p2 as Int,
  )
}
