/*
 * Three states for a dot, declared in the order Plain, On, Done.
 */
package com.ixdevia.student.spike.ui.clean.book

enum class DotState { Plain, On, Done }
