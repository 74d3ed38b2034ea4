/*
 * Looks up a page, a page stub or a single line by id, and each result may be null.
 */
package com.ixdevia.student.spike.learn.bookdata

interface LineSource {
    fun page(pageId: String): Page?

    /** 轻量页元。 */
    fun stub(pageId: String): PageStub?

    fun line(ref: LineRef): Line?
}
