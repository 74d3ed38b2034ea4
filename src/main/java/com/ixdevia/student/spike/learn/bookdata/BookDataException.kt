package com.ixdevia.student.spike.learn.bookdata

/** A content check that failed: a fixed [code] and the place ([where]) it failed at. */
class BookDataException(val code: String, val where: String) :
    Exception("$code at $where")
