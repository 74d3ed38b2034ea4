package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.index.QKey

// The printed card text shown when a bank question is revealed.
internal suspend fun revealCard(
    engine: BookEngine,
    q: QKey,
    myBooks: List<MyBook>,
    bilingual: Boolean,
    reduce: Boolean,
): String = engine.printedCard(q, "bank", myBooks, bilingual, reduce, true)
