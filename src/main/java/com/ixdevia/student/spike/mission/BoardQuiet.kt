/*
 * Three kinds of quiet link a board hero card can offer.
 */
package com.ixdevia.student.spike.mission

enum class BoardQuiet { ReadDone, OtherTopic, Bank }
