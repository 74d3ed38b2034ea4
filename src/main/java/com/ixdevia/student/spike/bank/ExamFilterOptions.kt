/*
 * Renders the exam sheet body and writes each toggle straight into the shared MutableState lists
 * that the sheet's footer later reads on apply. The board flag chooses which institution and exam
 * lists BankVocab returns, and each list is shown only when its kind is in supported. Unit toggles
 * appear only beneath an institution that is the sole selection. Counts are shown only after the
 * counts map holds the "~loaded" marker; until then every row gets null.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.bookdata.Vocab

/**
 * Body of the exam filter sheet: board/admission tabs, institution toggles (with the units of a single selected
 * institution) and exam toggles, each with its count once the counts are loaded.
 */
class ExamFilterOptions(
  private val boardState: MutableState<Boolean>,
  private val supported: Set<String>,
  private val vocab: Vocab,
  private val counts: Map<String, Int>,
  private val instState: MutableState<List<String>>,
  private val unitsState: MutableState<List<String>>,
  private val examsState: MutableState<List<String>>,
) {
  @Composable
  operator fun invoke(sheetFrame: ColumnScope) {
                val tabs = listOf("board" to "\u09ac\u09cb\u09b0\u09cd\u09a1", "admission" to "\u09ad\u09b0\u09cd\u09a4\u09bf")
                // The callback sets the flag to true for the "board" id and to false for any other
                // id, and is remembered on boardState so the same lambda is reused.
                Segmented(
                  tabs,
                  if (boardState.value) "board" else "admission",
                  remember(boardState) { { if (it == "board") { boardState.value = true } else { boardState.value = false } } },
                  "bank-exam-tab",
                )
                // Unsupported kinds yield an empty list, which hides both the section title and
                // its rows.
                val insts =
                  if ("institution" in supported) BankVocab.institutions(vocab, boardState.value)
                  else emptyList()
                val exams = if ("exam" in supported) BankVocab.exams(vocab, boardState.value) else emptyList()
                // "~loaded" is a marker key, not a count. Once it is present, an id with no entry
                // shows 0 instead of null, so an institution missing "institution:<id>" reads 0.
                val loaded = counts.containsKey("~loaded")
                // The note shows only when both lists are empty, for example when supported
                // contains neither "institution" nor "exam".
                if (insts.isEmpty() && exams.isEmpty()) BankNote("\u098f\u0987 \u09ad\u09be\u0997\u09c7 \u098f\u0996\u09a8\u09cb \u0995\u09bf\u099b\u09c1 \u09a8\u09c7\u0987", BankTone.Neutral)
                if (insts.isNotEmpty()) BankSectionTitle("\u09aa\u09cd\u09b0\u09a4\u09bf\u09b7\u09cd\u09a0\u09be\u09a8")
                insts.forEach { inst ->
                  val sel = inst.id in instState.value
                  ToggleRow(
                    inst.label,
                    if (loaded) (counts["institution:" + inst.id] ?: 0) else null,
                    sel,
                    remember(instState, sel, inst, unitsState) {
                      {
                        // The lambda uses the sel captured at composition, which is why sel is a
                        // remember key. With [a] selected, tapping b gives [a, b] and tapping a
                        // gives []; both clear the units, so units survive only while one
                        // institution is selected.
                        instState.value =
                          (if (sel) instState.value - inst.id else instState.value + inst.id)
                        // Units are cleared unless exactly one institution is selected.
                        if (instState.value.size != 1) unitsState.value = emptyList()
                      }
                    },
                    "bank-exam-" + inst.id,
                  )
                  // Only a single selected institution reveals its units.
                  if (inst.id in instState.value && instState.value.size == 1 && "unit" in supported) {
                    // If the institution has no units, no indented title is drawn.
                    val units = BankVocab.units(vocab, inst.id)
                    if (units.isNotEmpty()) {
                      // Indented so it reads as nested under the selected institution.
                      BankSectionTitle(BankCopy.sectionUnits(inst.label), Modifier.padding(start = 20.dp))
                      units.forEach { unit ->
                        ToggleRow(
                          unit.label,
                          if (loaded) (counts["unit:" + unit.id] ?: 0) else null,
                          unit.id in unitsState.value,
                          remember(unitsState, unit) {
                            {
                              // Membership is checked at tap time rather than through a captured
                              // flag, because this remember is keyed only on unitsState and unit.
                              unitsState.value =
                                (if (unit.id in unitsState.value) unitsState.value - unit.id else unitsState.value + unit.id)
                            }
                          },
                          testTag = "bank-exam-" + unit.id,
                          indented = true,
                        )
                      }
                    }
                  }
                }
                if (exams.isNotEmpty()) BankSectionTitle("\u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be")
                exams.forEach { exam ->
                  val sel = exam.id in examsState.value
                  ToggleRow(
                    exam.label,
                    if (loaded) (counts["exam:" + exam.id] ?: 0) else null,
                    sel,
                    remember(examsState, sel, exam) {
                      {
                        // Exam toggles are independent of institutions and never clear unitsState.
                        examsState.value =
                          (if (sel) examsState.value - exam.id else examsState.value + exam.id)
                      }
                    },
                    "bank-exam-" + exam.id,
                  )
                }
  }
}
