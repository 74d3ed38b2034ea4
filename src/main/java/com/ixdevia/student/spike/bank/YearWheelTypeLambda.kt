package com.ixdevia.student.spike.bank

/** Content-type lambda for [YearWheel]'s `itemsIndexed` (all YEAR cells share one type). */
private class YearWheelTypeLambda(
    private val items: List<Int>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Read only so that an out-of-range index throws; every cell returns null.
        items[index]
        return null
    }
}
