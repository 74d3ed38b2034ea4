package com.ixdevia.student.spike.bank

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.theme.Bl

@Composable
fun QuestionBankScreen(
    nav: Navigator,
    presetPaperId: String?,
) {
    // Recomputed from the argument on every recomposition, so clearing it below only affects the
    // value passed to BankContent in this pass.
    var activePresetPaperId = presetPaperId
    val context = LocalContext.current
    val repository = remember {
        // The application context keeps the repository from holding on to this screen's Activity.
        LearningGraph.repository(context.applicationContext)
    }
    val snapshot = screenSnapshot(
        repository.snapshot.collectAsState(),
    )
    val colors = Bl.colors

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .testTag("question-bank"),
    ) {
        val readySnapshot = snapshot
        // The engine is rebuilt only when papers, config or mode change, and stays null while the
        // snapshot has not loaded.
        val engine = remember(
            readySnapshot?.papers,
            readySnapshot?.config,
            readySnapshot?.mode,
        ) {
            readySnapshot?.let { repository.engine() }
        }
        when {
            // Until the snapshot arrives, the screen shows a skeleton but keeps the back button
            // working.
            readySnapshot == null -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.Start,
                ) {
                    ExamTopBar(
                        title = "প্রশ্ন ব্যাংক",
                        onBack = remember(nav) { { nav.pop() } },
                    )
                    LoadingSkeleton(kind = SkeletonKind.List)
                }
            }

            readySnapshot.mode != ContentMode.BOOK ||
                readySnapshot.papers.isEmpty() || engine == null -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.Start,
                ) {
                    ExamTopBar(
                        title = "প্রশ্ন ব্যাংক",
                        onBack = remember(nav) { { nav.pop() } },
                    )
                    EmptyState(
                        icon = BlIcons.bookOpen,
                        title = "প্রশ্ন ব্যাংক দেখতে আগে বই নামাও",
                        body = "বই নামালে তার ছাপা প্রশ্ন এখানে পরীক্ষা, সাল আর ধরন দিয়ে খোঁজা যাবে।",
                        modifier = Modifier.testTag("bank-no-paper"),
                        action = StateAction(
                            label = "বই ট্যাবে যাও",
                            onClick = remember(nav) {
                                {
                                    nav.push(Route.Tab(MainTab.Book))
                                }
                            },
                            testTag = "bank-no-paper-action",
                        ),
                    )
                }
            }

            else -> {
                // Saveable, so the user's chosen paper survives configuration changes; null until
                // a paper is chosen, which leaves the choice to the preset and profile.
                val paperId = rememberSaveable { mutableStateOf<String?>(null) }
                // Only the profile's classChapterTopicId is a key, so other profile changes do not
                // re-pick the paper.
                val selectedPaper = remember(
                    readySnapshot.papers,
                    selectedPaperId(paperId),
                    presetPaperId,
                    readySnapshot.profile.classChapterTopicId,
                ) {
                    BankPapers.pick(
                        papers = readySnapshot.papers,
                        selectedPaperId = selectedPaperId(paperId),
                        presetPaperId = presetPaperId,
                        profile = readySnapshot.profile,
                    )
                }
                // If no paper can be picked, nothing is drawn below the top level. Keying on
                // paperId resets BankContent's remembered state when the paper changes.
                selectedPaper?.let { paper ->
                    key(paper.paper.paperId) {
                        // Once a paper is picked, the preset only stays while it is the paper shown.
                        if (
                            presetPaperId != null &&
                            selectedPaperId(paperId) != null &&
                            BankPapers
                                .presetPaper(
                                    papers = readySnapshot.papers,
                                    presetPaperId = presetPaperId,
                                )
                                ?.paper
                                ?.paperId != paper.paper.paperId
                        ) {
                            // The user chose a paper other than the preset one, so the preset no
                            // longer applies.
                            activePresetPaperId = null
                        } else if (presetPaperId == null) {
                            activePresetPaperId = null
                        }
                        // Remembered per state holder so BankContent gets the same callback across
                        // recompositions.
                        val selectPaper = remember(paperId) {
                            { id: String ->
                                setSelectedPaperId(paperId, id)
                            }
                        }
                        BankContent(
                            navigator = nav,
                            repository = repository,
                            snapshot = readySnapshot,
                            engine = engine,
                            paper = paper,
                            presetPaperId = activePresetPaperId,
                            onSelectPaper = selectPaper,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Reading value during composition subscribes the caller, so a new choice recomposes and re-picks
 * the paper.
 */
private fun selectedPaperId(
    state: MutableState<String?>,
): String? = state.value
