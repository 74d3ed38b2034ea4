/*
 * Wraps a Boolean flow so that each collection collects the source again and forwards only its
 * false values, in order.
 */
package com.ixdevia.student.spike.bank

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the false values of the source flow.
internal class YearWheelFilteredFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each matching value goes straight to the downstream collector, so a slow collector also
        // holds back the source.
        source.collect(
                object : FlowCollector<Boolean> {
                    override suspend fun emit(value: Boolean) {
                        if (!value) collector.emit(value)
                    }
                },
        )
    }
}
