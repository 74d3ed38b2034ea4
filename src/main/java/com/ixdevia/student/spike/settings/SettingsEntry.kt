/*
 * Builds the settings screen from one learning snapshot: the entry point shows a loading skeleton
 * until the snapshot arrives, then hands it to a body that draws grouped rows and at most one
 * bottom sheet at a time. Profile changes go out through a fire-and-forget edit helper, and the
 * rows only show the change once the repository emits a new snapshot. The body keeps one saveable
 * sheet value that the row taps set and the sheets clear or switch, so the exam-date sheet returns
 * to the goal sheet. A resume counter, bumped by lifecycle resumes and by permission answers,
 * decides when notification access is read again. The goal and confirm sheets are stateless and
 * report every choice through callbacks.
 */
package com.ixdevia.student.spike.settings

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.app.AppAppearance
import com.ixdevia.student.spike.app.AskSettingsGroup
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.PilotPrivacyGroup
import com.ixdevia.student.spike.app.ResourceSettings
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.book.ShelfUi
import com.ixdevia.student.spike.book.findActivity
import com.ixdevia.student.spike.book.shelfModel
import com.ixdevia.student.spike.feedback.FeedbackContext
import com.ixdevia.student.spike.feedback.FeedbackGraph
import com.ixdevia.student.spike.feedback.FeedbackUi
import com.ixdevia.student.spike.feedback.historyMeta
import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.reminder.BookChoices
import com.ixdevia.student.spike.reminder.ExamDateSheet
import com.ixdevia.student.spike.reminder.LearningAccess
import com.ixdevia.student.spike.reminder.NotificationAccess
import com.ixdevia.student.spike.reminder.ProfileChoices
import com.ixdevia.student.spike.reminder.ReminderTime
import com.ixdevia.student.spike.reminder.TimePickerSheet
import com.ixdevia.student.spike.reminder.rememberLearning
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.book.CleanBackBar
import com.ixdevia.student.spike.ui.clean.book.CleanColumn
import com.ixdevia.student.spike.ui.clean.book.CleanCtaRow
import com.ixdevia.student.spike.ui.clean.book.CleanIcons
import com.ixdevia.student.spike.ui.clean.book.CleanNote
import com.ixdevia.student.spike.ui.clean.book.CleanPick
import com.ixdevia.student.spike.ui.clean.book.CleanSegmented
import com.ixdevia.student.spike.ui.clean.book.CleanSheet
import com.ixdevia.student.spike.ui.clean.book.CleanToastHost
import com.ixdevia.student.spike.ui.clean.book.CleanToasts
import com.ixdevia.student.spike.ui.clean.book.CleanToggle
import com.ixdevia.student.spike.ui.clean.book.IconDot
import com.ixdevia.student.spike.ui.clean.book.PickText
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * The settings screen: a back bar over a scrollable, grouped list of rows.
 * Row taps open bottom sheets over the list or push/pop routes through the [Navigator].
 */
@Composable
fun SettingsEntry(nav: Navigator) {
    val colors = Bl.colors
    // The snapshot is null until the learning data has loaded; until then the body is not composed
    // at all, so SettingsBody can treat its snapshot as non-null.
    val (repo, snapshotFlow) = rememberLearning()
    val snapshot = snapshotFlow.value
    Column(Modifier.fillMaxSize().background(colors.canvas).testTag("settings")) {
        // Back bar with the "সেটিংস" title; both of its actions pop.
        CleanBackBar(
            crumbs = listOf("বই"), page = "সেটিংস",
            onBack = { nav.pop() },
        )
        // The weight gives this box all the height left under the back bar, so the list scrolls
        // inside it and the toast host overlays the same area.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (snapshot == null) {
                LoadingSkeleton(SkeletonKind.List)
            } else {
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .testTag("settings-scroll"),
                ) {
                    CleanColumn(Modifier.padding(top = 16.dp, bottom = 28.dp)) {
                        // The repository goes along with the snapshot, because the body both reads
                        // the snapshot and writes profile edits, log checks and resets through the
                        // repository.
                        SettingsBody(nav, repo, snapshot)
                    }
                }
            }
            // Toasts float at the bottom, over the list.
            CleanToastHost(Modifier.align(Alignment.BottomCenter))
        }
    }
}

/**
 * Draws every settings group and the open sheet from one snapshot; all reads come from that
 * snapshot or from appearance storage, and all writes go through edit, the launchers or the reset
 * actions.
 */
@Suppress("LongParameterList", "LongMethod", "CognitiveComplexMethod")
@Composable
private fun SettingsBody(navigator: Navigator, repo: LearningRepository, snapshot: LearningSnapshot) {
    val colors = Bl.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile = snapshot.profile

    // Applies a profile change in the background.
    fun edit(f: (Profile) -> Profile) {
        // Returns at once; the caller does not wait for the write, and toggles and subtitles that
        // read the profile change only when the next snapshot arrives with the updated profile.
        scope.launch { LearningAccess.updateProfile(ctx, repo, f) }
    }

    // The sheet currently open over the list (at most one).
    var sheet by rememberSaveable { mutableStateOf<Sheet?>(null) }
    // Bumped on every resume (and after a permission answer) so the
    // notification permission is read again after returning to the screen.
    var resume by remember { mutableIntStateOf(0) }
    // Also runs on the first resume after entering the screen, so the counter is already above
    // zero before the user acts; there is nothing to undo on pause.
    LifecycleResumeEffect(Unit) {
        resume++
        onPauseOrDispose {}
    }
    val reminderDesired = profile.reminderEnabled
    // Keyed on the counter and on the reminder flag, so access is read again after a resume, a
    // permission answer or a reminder toggle; for example, a return from system settings bumps the
    // counter, notify turns true and the reminder subtitle switches from the permission hint to
    // the study time.
    val notify = remember(resume, reminderDesired) { NotificationAccess.permitted(ctx) }
    // Whether the learning log is full; checked again whenever the snapshot changes.
    var logFull by remember { mutableStateOf(false) }
    // Runs again each time the snapshot's now value changes; any exception counts as not full, so
    // the export row then shows its normal subtitle instead of the warning.
    LaunchedEffect(snapshot.now) {
        logFull = try {
            repo.logFull()
        } catch (e: Exception) {
            false
        }
    }
    // Profile labels and the goal sheet fall back to the interim defaults whenever the snapshot
    // has no config, so they always get a config.
    val config = snapshot.config ?: ConfigDefaults.INTERIM
    // Read from appearance storage once, when this composable enters; the setters below write
    // storage first and then update these copies, so the controls change without waiting for
    // anything.
    var themeChoice by remember { mutableStateOf(AppAppearance.themeChoice(ctx)) }
    var textSize by remember { mutableStateOf(AppAppearance.textSize(ctx)) }
    // Null when the context has no activity; then the shelf is null, the download row keeps its
    // updating subtitle and a tap on the server row does nothing.
    val model = remember(ctx) { ctx.findActivity()?.let { shelfModel(it) } }
    val shelf = model?.ui?.collectAsStateWithLifecycle()?.value
    // Only the unread id count is used here, for the subtitle of the feedback history row.
    val feedback by FeedbackGraph.state.collectAsStateWithLifecycle()

    // Export: the user picks a target file, then the record is written to it.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? ->
        if (uri != null) scope.launch { exportAndShowResult(ctx, uri, profile, snapshot) }
    }
    // The answer to the notification permission request re-reads the permission.
    val notifyPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { resume++ }

    // Groups are spaced 20dp apart and appear in this order; the ask, resource and privacy groups
    // are separate composables placed between the local groups.
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // ── মতামত ───────────────────────────────────────────────────────────
        Column(Modifier.testTag("settings-group-feedback")) {
            CleanLabel("মতামত")
            CleanRow(
                title = "মতামত দিন",
                subtitle = "সমস্যা বা পরামর্শ জানাও",
                leading = { IconDot(BlIcons.message) },
                onClick = {
                    FeedbackUi.open(FeedbackContext(label = "সেটিংস"))
                },
                testTag = "settings-feedback",
            )
            // The subtitle is built from the number of unread feedback ids, so it follows the
            // feedback state collected above.
            CleanRow(
                title = "আমার মতামত",
                subtitle = historyMeta(feedback.unreadIds.size),
                leading = { IconDot(BlIcons.inbox) },
                onClick = {
                    FeedbackUi.history(FeedbackContext(label = "সেটিংস"))
                },
                noDivider = true,
                testTag = "settings-my-feedback",
            )
        }

        // ── চেহারা ───────────────────────────────────────────────────────────
        Column(Modifier.testTag("settings-group-look")) {
            CleanLabel("চেহারা")
            // Storage is written before the local choice changes, so the selected segment always
            // matches what was just saved.
            CleanSegmented(
                options = SettingsRules.THEMES,
                selected = themeChoice,
                onSelect = {
                    AppAppearance.setThemeChoice(ctx, it)
                    themeChoice = it
                },
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                testTagPrefix = "settings-theme",
            )
            // The subtitle uses the local text size, so it changes as soon as the user picks a
            // segment inside the text size sheet.
            CleanRow(
                title = "বইয়ের লেখার মাপ",
                subtitle = SettingsRules.textSizeLabel(textSize),
                leading = { IconDot(BlIcons.textSize) },
                onClick = { sheet = Sheet.TextSize },
                testTag = "settings-text-size",
            )
            // The checked state comes from the snapshot profile, so after a tap the toggle flips
            // only once the repository has stored the edit and sent out a new snapshot.
            CleanRow(
                title = "পরিভাষা বাংলা + ইংরেজি",
                subtitle = "যেমন: লব্ধি (Resultant)",
                leading = { IconDot(BlIcons.translate) },
                trailing = {
                    CleanToggle(
                        checked = profile.bilingual,
                        onCheckedChange = { v -> edit { it.copy(bilingual = v) } },
                        label = "পরিভাষা বাংলা + ইংরেজি",
                        testTag = "settings-bilingual",
                    )
                },
                testTag = "settings-bilingual-row",
            )
            CleanRow(
                title = "কম অ্যানিমেশন",
                leading = { IconDot(BlIcons.motion) },
                trailing = {
                    CleanToggle(
                        checked = profile.reduceMotion,
                        onCheckedChange = { v -> edit { it.copy(reduceMotion = v) } },
                        label = "কম অ্যানিমেশন",
                        testTag = "settings-reduce-motion",
                    )
                },
                testTag = "settings-reduce-motion-row",
            )
            // Holds the last divider of the group; noDivider keeps a line from being drawn under
            // the final row.
            CleanRow(
                title = "কম্পন (হ্যাপটিক)",
                leading = { IconDot(BlIcons.vibrate) },
                trailing = {
                    CleanToggle(
                        checked = profile.haptics,
                        onCheckedChange = { v -> edit { it.copy(haptics = v) } },
                        label = "কম্পন (হ্যাপটিক)",
                        testTag = "settings-haptics",
                    )
                },
                noDivider = true,
                testTag = "settings-haptics-row",
            )
        }

        // ── পড়ার অভ্যাস ─────────────────────────────────────────────────────
        Column(Modifier.testTag("settings-group-habit")) {
            CleanLabel("পড়ার অভ্যাস")
            // The subtitle checks cases in order: off comes first, so the permission hint never
            // shows while the reminder is off; with the reminder on and notify false the hint
            // shows, and otherwise the chosen study time is shown as a phrase.
            CleanRow(
                title = "রোজ মনে করিয়ে দাও",
                subtitle = when {
                    !profile.reminderEnabled -> "বন্ধ"
                    !notify -> "নোটিফিকেশনের অনুমতি বন্ধ আছে · ফোনের সেটিংসে চালু করো"
                    else -> ReminderTime.phrase(profile.studyTime)
                },
                leading = { IconDot(BlIcons.bell) },
                onClick = {
                    // With the reminder on but notifications blocked, the tap
                    // opens the system notification settings instead of the picker.
                    if (profile.reminderEnabled && !notify) {
                        // A device with no activity for the notification settings intent ignores
                        // the tap, and the row stays as it was.
                        try {
                            ctx.startActivity(NotificationAccess.settingsIntent(ctx))
                        } catch (_: ActivityNotFoundException) {
                        }
                    } else {
                        // This branch also runs with the reminder off: the time picker opens, and
                        // a picked time turns the reminder on in the same edit.
                        sheet = Sheet.Time
                    }
                },
                trailing = {
                    CleanToggle(
                        checked = profile.reminderEnabled,
                        onCheckedChange = { on ->
                            edit { it.copy(reminderEnabled = on) }
                            if (on && NotificationAccess.runtimePermission && !NotificationAccess.granted(ctx)) {
                                // The request is made only when turning the reminder on, on a
                                // device with a runtime permission, and while the permission is
                                // not granted; the launcher's answer bumps the resume counter so
                                // notify is read again.
                                notifyPermission.launch(NotificationAccess.PERMISSION)
                            }
                        },
                        label = "রোজ মনে করিয়ে দাও",
                        testTag = "settings-reminder",
                    )
                },
                testTag = "settings-reminder-row",
            )
            // The subtitle joins the goals label, resolved against the config fallback, with the
            // exam month text; a tap opens the goal sheet, and the exam-date sheet is reached from
            // there.
            CleanRow(
                title = "লক্ষ্য ও পরীক্ষার তারিখ",
                subtitle = SettingsRules.goalLine(
                    BookChoices.goalsLabel(profile, config),
                    ProfileChoices.monthText(profile.examDate),
                ),
                leading = { IconDot(BlIcons.target) },
                onClick = { sheet = Sheet.Goal },
                noDivider = true,
                testTag = "settings-goal",
            )
        }

        AskSettingsGroup()
        ResourceSettings(navigator)

        // ── বই আর জায়গা ───────────────────────────────────────────────────
        Column(Modifier.testTag("settings-group-books")) {
            CleanLabel("বই আর জায়গা")
            // Null for every shelf state other than Ready, so each field read below needs a
            // default.
            val ready = shelf as? ShelfUi.Ready
            // Null or Loading shows the updating text; any other state shows totals summed over
            // papers, for example papers with 2 and 3 books on the phone give 5, and a state that
            // is not Ready gives 0 books and 0 bytes.
            CleanRow(
                title = "ফোনে নামানো বই",
                subtitle = if (shelf == null || shelf == ShelfUi.Loading) "হালনাগাদ হচ্ছে…"
                else SettingsRules.downloaded(
                    ready?.shelf?.papers?.sumOf { it.booksOnPhone } ?: 0,
                    ready?.shelf?.papers?.sumOf { it.installedBytes } ?: 0L,
                ),
                leading = { IconDot(BlIcons.download) },
                onClick = { navigator.push(Route.Tab(MainTab.Book)) },
                testTag = "settings-downloaded",
            )
            // Server row: the icon shows connectivity, a tap refreshes the
            // shelf, and the last sync time is shown once synced.
            val server = SettingsRules.server(shelf)
            // The icon shows only the online flag, while title, meta and loading come from the
            // same derived server value.
            val serverIcon = if (server.online) CleanIcons.wifi else BlIcons.wifiOff
            // The server's own meta wins; without it the sync time is shown only when synced and
            // the shelf is Ready, formatted against the current clock, so it is refreshed only on
            // recomposition.
            val serverMeta = server.meta ?: ready?.syncedAt
                ?.takeIf { server.synced }
                ?.let { SettingsRules.synced(it, System.currentTimeMillis()) }
            // A tap asks the shelf model to refresh; the spinner replaces the trailing slot only
            // while the derived state says loading.
            CleanRow(
                title = server.title,
                subtitle = serverMeta,
                leading = { IconDot(serverIcon) },
                onClick = { model?.refresh() },
                trailing = if (server.loading) {
                    {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = colors.emerald,
                            strokeWidth = 2.dp,
                        )
                    }
                } else {
                    null
                },
                noDivider = true,
                testTag = "settings-server",
            )
        }

        // The privacy group sits between the books group and the other group.
        PilotPrivacyGroup()

        // ── অন্যান্য ─────────────────────────────────────────────────────────
        Column(Modifier.testTag("settings-group-other")) {
            CleanLabel("অন্যান্য")
            CleanRow(
                title = "মন খারাপ? কথা বলার জায়গা",
                leading = { IconDot(BlIcons.heart, tint = colors.skyInk) },
                onClick = { navigator.push(Route.Wellbeing) },
                testTag = "settings-wellbeing",
            )
            // When the log is full the subtitle warns about it, otherwise it gives the usual
            // export hint; the full flag comes from the effect above.
            CleanRow(
                title = "শেখার রেকর্ড ফাইলে রাখো",
                subtitle = if (logFull) {
                    "শেখার রেকর্ড অনেক বড় হয়ে গেছে · নতুন উত্তর যাচাই হবে, কিন্তু রেকর্ডে জমা হবে না"
                } else {
                    "ফোন বদলালে কাজে লাগবে; রেকর্ড শুধু এই ফোনেই থাকে"
                },
                leading = { IconDot(BlIcons.save) },
                onClick = {
                    // A device without a document picker only gets a toast.
                    try {
                        // The suggested file name is built from today's date; the picker then
                        // writes to the uri that the export launcher's callback receives.
                        exportLauncher.launch(DataExport.fileName(LocalDate.now()))
                    } catch (_: ActivityNotFoundException) {
                        // Without a document picker no launch happens, so the toast is the only
                        // feedback the user gets.
                        CleanToasts.show("ফাইলে রাখা গেল না · আবার চেষ্টা করো")
                    }
                },
                testTag = "settings-export",
            )
            // The tap only opens the confirm sheet; nothing is deleted until the sheet's confirm
            // action runs.
            CleanRow(
                title = "শেখার রেকর্ড মুছে ফেলো",
                subtitle = "উত্তর, টাইপের অবস্থা আর XP",
                leading = { IconDot(BlIcons.refresh) },
                onClick = { sheet = Sheet.ResetLearning },
                testTag = "settings-reset-learning",
            )
            // Also just opens a confirm sheet; this reset goes further and also navigates, see the
            // reset-all branch below.
            CleanRow(
                title = "শুরু থেকে সব নতুন করে",
                subtitle = "রেকর্ড আর পছন্দ মুছে শুরুর পরিচয় থেকে",
                leading = { IconDot(BlIcons.restart) },
                onClick = { sheet = Sheet.ResetAll },
                testTag = "settings-reset-all",
            )
            // Pushes the onboarding route at step 0 on top of settings.
            CleanRow(
                title = "শুরুর পরিচয় আবার দেখো",
                leading = { IconDot(BlIcons.play) },
                onClick = { navigator.push(Route.Onboarding(0)) },
                testTag = "settings-onboarding",
            )
            // Has no click handler; it only shows the version name passed through the version
            // formatter.
            CleanRow(
                title = "Boial সম্পর্কে",
                subtitle = SettingsRules.version(BuildConfig.VERSION_NAME),
                leading = { IconDot(BlIcons.info) },
                noDivider = true,
                testTag = "settings-about",
            )
        }
    }

    // ── sheets ───────────────────────────────────────────────────────────────
    when (sheet) {
        // No sheet is open; the saveable value brings back an open sheet when saved state is
        // restored.
        null -> Unit

        Sheet.TextSize -> {
            CleanSheet(
                title = "বইয়ের লেখার মাপ",
                onDismiss = { sheet = null },
                testTag = "settings-text-size-sheet",
                cta = {
                    CleanCta(
                        "ঠিক আছে",
                        { sheet = null },
                        testTag = "settings-text-size-ok",
                    )
                },
            ) {
                // Each pick is stored and mirrored locally, so the preview below rescales at once;
                // with a scale of 1.2 the preview font is 21.6sp and its line height 21.6 × 1.85 =
                // 39.96sp.
                CleanSegmented(
                    options = SettingsRules.TEXT_SIZES,
                    selected = textSize,
                    onSelect = {
                        AppAppearance.setTextSize(ctx, it); textSize = it
                    },
                    testTagPrefix = "settings-text-size",
                )
                // Preview paragraph at the chosen text size.
                Text(
                    "বল একটি ভেক্টর রাশি: এর মান ও দিক দুটোই আছে।",
                    style = Bl.type.body.copy(
                        fontSize = 18f.sp * textSize.scale,
                        lineHeight = 18f.sp * textSize.scale * 1.85f,
                    ),
                    color = colors.textMain,
                    modifier = Modifier.fillMaxWidth()
                        .background(colors.innerBox, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .testTag("settings-text-preview"),
                )
            }
        }
        Sheet.Time -> {
            // A pick stores the time and turns the reminder on in one edit, asks for notification
            // permission when it is needed, and closes the sheet; a dismiss closes it with no
            // change.
            TimePickerSheet(
                title = "কখন মনে করিয়ে দেব?",
                initial = profile.studyTime,
                onPick = { picked ->
                    edit { it.copy(studyTime = picked, reminderEnabled = true) }
                    if (NotificationAccess.runtimePermission && !NotificationAccess.granted(ctx)) {
                        notifyPermission.launch(NotificationAccess.PERMISSION)
                    }
                    sheet = null
                },
                onDismiss = { sheet = null },
            )
        }
        Sheet.Goal -> {
            // Picks and extra-goal toggles go through edit while the sheet stays open; the date
            // row swaps this sheet for the exam-date sheet, since only one sheet can be open.
            GoalSheet(
                snapshot = snapshot,
                profile = profile,
                onPick = { id ->
                    edit { BookChoices.choose(it, id, config, snapshot.now) }
                },
                onToggleAlso = { track ->
                    edit { ProfileChoices.toggleAlsoGoal(it, track) }
                },
                onDate = { sheet = Sheet.ExamDate },
                onDismiss = { sheet = null },
            )
        }
        Sheet.ExamDate -> {
            // Both a pick and a dismiss lead back to the goal sheet, never to the bare list; today
            // comes from the device clock, not from the snapshot.
            ExamDateSheet(
                initial = profile.examDate,
                today = LocalDate.now(),
                onPick = { ym ->
                    edit { it.copy(examDate = ym) }
                    sheet = Sheet.Goal // back to the goal sheet
                },
                onDismiss = { sheet = Sheet.Goal },
            )
        }

        Sheet.ResetLearning -> {
            // The sheet is cleared before the reset starts, so it is gone even while the reset
            // coroutine is still running.
            ConfirmSheet(
                body = "সব উত্তর, টাইপগুলোর অবস্থা আর XP মুছে যাবে। বই, বুকমার্ক আর জমা থাকা মতামত থাকবে।",
                confirm = "মুছে ফেলো",
                tag = "settings-reset-learning-sheet",
                onConfirm = {
                    sheet = null
                    scope.launch { ResetLearningAction(repo)() }
                },
                onDismiss = { sheet = null },
            )
        }
        // Also clears the sheet first; the comment inside describes how the reset and the
        // navigation are ordered.
        Sheet.ResetAll -> {
            ConfirmSheet(
                body = "সব উত্তর, টাইপগুলোর অবস্থা, XP আর তোমার লক্ষ্য-সময়ের পছন্দ মুছে যাবে, তারপর অ্যাপ একদম শুরু থেকে চালু হবে। বই ও বুকমার্ক থাকবে।",
                confirm = "সব নতুন করে শুরু করো",
                tag = "settings-reset-all-sheet",
                onConfirm = {
                    sheet = null
                    scope.launch {
                        // The reset has to finish before onboarding replaces the stack; if it
                        // throws, the navigation never happens.
                        ResetAllAction(repo, ctx, navigator)()
                    }
                },
                onDismiss = { sheet = null },
            )
        }
    }
}

/**
 * Draws the goal picker: the main exam is a single choice marked by goal id, extra exams are chips
 * that wrap across lines, and a date row hands off to the exam-date sheet. It keeps no state of
 * its own, so the marks change only when the caller passes a new profile.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GoalSheet(
    snapshot: LearningSnapshot,
    profile: Profile,
    onPick: (String) -> Unit,
    onToggleAlso: (String) -> Unit,
    onDate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Uses the same fallback as the settings body, so the goal list and the row subtitle resolve
    // against the same config.
    val config = snapshot.config ?: ConfigDefaults.INTERIM
    // The goal list is rebuilt only when the config changes, not on every profile edit.
    val goals = remember(config) { BookChoices.goals(config) }
    // The current goal is resolved from the profile against the config, so a profile without an
    // explicit choice still marks whatever goal the config resolves to.
    val current = BookChoices.goal(profile, config).goalId
    CleanSheet(
        title = "লক্ষ্য ও পরীক্ষার তারিখ",
        onDismiss = onDismiss,
        testTag = "settings-goal-sheet",
        cta = {
            CleanCta("ঠিক আছে", onDismiss, testTag = "settings-goal-cancel")
        },
    ) {
        // Main goal: single select.
        CleanLabel("কোন পরীক্ষার জন্য পড়ছ?")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (option in goals) {
                // Exactly the option whose id equals the current id is marked; a tap reports the
                // id and leaves the sheet open, so the mark moves once the edited profile comes
                // back.
                CleanPick(
                    selected = option.goalId == current,
                    onClick = { onPick(option.goalId) },
                    testTag = "settings-goal-${option.tag}",
                ) {
                    IconDot(SettingsRules.goalIcon(option))
                    PickText(option.label, null)
                }
            }
        }
        // Further exams: multi select.
        CleanLabel("সাথে আর কোনো পরীক্ষা (ঐচ্ছিক)")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Builds the extra-goal chips from the goal list and profile and calls them inside the
            // FlowRow, so what they draw wraps across lines; each tap passes the chip's tag to
            // onToggleAlso.
            with(GoalSheetAlsoChips(goals, profile) { tag -> onToggleAlso(tag) }) { invoke() }
        }
        // With no exam date set the date text is null, and the fixed no-date subtitle is shown
        // instead.
        CleanRow(
            title = "পরীক্ষার তারিখ",
            subtitle = ProfileChoices.dateText(profile.examDate) ?: "তারিখ দেওয়া নেই",
            leading = { IconDot(BlIcons.calendar) },
            onClick = onDate,
            noDivider = true,
            testTag = "settings-exam-date",
        )
    }
}

/** Confirm sheet for destructive actions: the body text plus a cancel and a confirm action. */
@Composable
private fun ConfirmSheet(
    body: String,
    confirm: String,
    tag: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The title is the same for every confirm; only the body, the confirm label and the tag
    // differ, and the tag also prefixes both buttons' test tags.
    CleanSheet(
        title = "নিশ্চিত?",
        onDismiss = onDismiss,
        testTag = tag,
        cta = {
            CleanCtaRow {
                // Cancel and the sheet's own dismiss both call onDismiss, so neither one runs the
                // destructive action.
                // Each CTA takes half the row; without a weight the first one fills it.
                CleanCta(
                    text = "বাতিল",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    testTag = "$tag-cancel",
                )
                // Only this button runs onConfirm; the caller decides what happens, and both
                // callers close the sheet before starting their work.
                CleanCta(
                    text = confirm,
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    testTag = "$tag-confirm",
                )
            }
        },
    ) {
        // The body is shown as a note, so the caller's text explains what will be removed and what
        // stays.
        CleanNote(body)
    }
}
