/*
 * Declares four named tones: Sky, Amber, Neutral and Rose.
 */
package com.ixdevia.student.spike.bank

enum class BankTone { Sky, Amber, Neutral, Rose }
