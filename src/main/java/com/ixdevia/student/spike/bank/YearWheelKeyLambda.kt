/*
 * Adapts an (index, year) key function to take only an index, looking the year up in items.
 */
package com.ixdevia.student.spike.bank

/**
 * Key lambda for [YearWheel]'s `itemsIndexed`.
 */
private class YearWheelKeyLambda(
    private val key: (Int, Int) -> Any?,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
