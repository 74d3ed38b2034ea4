/*
 * Four chips of the question-bank filter bar, one per filter group.
 */
package com.ixdevia.student.spike.bank

enum class BankChip { Exam, Year, Kind, More }
