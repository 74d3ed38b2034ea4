/*
 * Holds a canonical question and can copy it with a different occurrence list, keeping the
 * grouping id and variant flag that are set after construction.
 */
package com.ixdevia.student.spike.learn.qbank

/** A canonical question: one or more occurrences grouped together (see [canonicalGroupId]). */
internal class Cq(
    val id: String,
    val occs: List<Occ>,
    val status: String,
    val confirmed: Boolean,
    val visible: Boolean,
    val agreement: Any?,
    val perOccurrence: List<String>,
    val variantOf: String?,
    val topicLinks: List<Link>,
) {
    var canonicalGroupId: String? = null
    var isVariant: Boolean = false

    /**
     * Only the occurrence list changes; every other constructor argument is passed through as the
     * same value.
     */
    fun withOccs(list: List<Occ>): Cq =
        Cq(
            id,
            list,
            status,
            confirmed,
            visible,
            agreement,
            perOccurrence,
            variantOf,
            topicLinks,
        ).also {
            // The constructor does not set these two fields, so without these lines the copy would
            // reset them to null and false.
            it.canonicalGroupId = this.canonicalGroupId
            it.isVariant = this.isVariant
        }
}
