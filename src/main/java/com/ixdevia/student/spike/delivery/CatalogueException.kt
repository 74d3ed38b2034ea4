/*
 * Failure carrying an error code and a location, joined into its message.
 */
package com.ixdevia.student.spike.delivery

class CatalogueException(val code: String, val where: String) :
    Exception("$code at $where")
