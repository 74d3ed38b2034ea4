/*
 * Reader layouts, each tied to a fixed lowercase string code.
 */
package com.ixdevia.student.spike.reader

/** Reader layout. */
enum class ReaderView(val code: String) {
    TEXT("text"), SCAN("scan");
}
