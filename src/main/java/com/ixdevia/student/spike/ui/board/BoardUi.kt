package com.ixdevia.student.spike.ui.board

/** Seçili konunun board'u (hücreler + durum özetleri). */
data class BoardUi(
    val topicId: String,
    val cells: List<BoardCell>,
    val bossPassed: Boolean,
    val sealed: Boolean,
    val wedges: Int = 0,
    val rings: List<BoardRing> = emptyList(),
    val noQuestionCells: Int = 0,
) {
    /**
     * Sorting by patternId after order keeps ties in a fixed order, so the first cell kept per
     * wedge is the same on every call.
     */
    fun ring(r: BoardRing): List<BoardCell> =
        cells.filter { it.ring == r }.sortedWith(compareBy({ it.order }, { it.patternId }))
    /**
     * Counts every cell, including cells in rings that are not drawn.
     */
    fun count(s: BoardCellState): Int = cells.count { it.state == s }

    /**
     * Çizgiler [BoardRing.PRINTED] sırasıyla çizilir; yalnız backend
     * `rings` listesinde bulunan halkalar alınır.
     */
    val drawnRings: List<BoardRing>
        get() = BoardRing.PRINTED.filter { it in rings }

    /** Dilim sayısı: backend `wedges`; sıfır ya da negatifse hücre indekslerinden türet. */
    val wedgeCount: Int
        get() = if (wedges > 0) wedges else (cells.maxOfOrNull { it.wedge } ?: 0).coerceAtLeast(0) + 1

    /**
     * Çizilen halkalardaki, dilimi [0, wedgeCount) aralığında olan hücreler:
     * her halkada dilim başına tek hücre, dilime göre sıralı.
     */
    val drawnCells: List<BoardCell>
        get() {
            // Rings missing from `rings` contribute no cells, even when cells carry that ring.
            val drawn = drawnRings
            return drawn.flatMap { r ->
                ring(r).filter {
                    // With wedges = 8, only wedges 0..7 are kept. On a duplicate wedge, the cell
                    // with the lowest order wins.
                    it.wedge in 0 until wedgeCount
                }.distinctBy { it.wedge }.sortedBy { it.wedge }
            }
        }

    /** Kapattırılabilir ve müfredat dışı olmayan hücreler. */
    val closableCells: List<BoardCell>
        get() = cells.filter { it.label == BoardCellLabel.Closable && !it.syllabusExcluded }
    /** Soru olmayan hücre sayısı: backend `noQuestionCells`; yoksa etiketten sayılır. */
    val noQuestionCount: Int get() = if (noQuestionCells > 0) noQuestionCells
        else cells.count { it.label == BoardCellLabel.NoQuestions }
}
