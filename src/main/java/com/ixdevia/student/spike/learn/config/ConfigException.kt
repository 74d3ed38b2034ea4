package com.ixdevia.student.spike.learn.config

/** A configuration error, identified by a code and the place it occurred. */
class ConfigException(val code: String, val where: String) :
    Exception("$code at $where")
