package com.ixdevia.student.spike.mission

/** Which family the opened sheet is for. */
enum class BookSheetKind { Cell, Thin, NoQuestions }
