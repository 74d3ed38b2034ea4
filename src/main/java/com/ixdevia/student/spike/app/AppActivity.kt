package com.ixdevia.student.spike.app

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import com.ixdevia.student.spike.ask.AskServer
import com.ixdevia.student.spike.ask.AskThreads
import com.ixdevia.student.spike.book.shelfModel
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.theme.BlColors
import com.ixdevia.student.spike.ui.theme.BlTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.time.LocalTime

/**
 * Single-Activity host: every screen is a Compose composable swapped by a small
 * [Navigator]. It drives the pilot analytics and, on first composition, asks the
 * start gate whether onboarding is needed.
 */
class AppActivity : ComponentActivity() {

    // Live dark-mode flag. Decides the whole palette; re-applied on resume, on
    // theme pref changes and at each minute check.
    var dark by mutableStateOf(false)
        private set

    // Content requested via the intent, consumed once Shell has shown itself and
    // the onboarding gate has been checked, so an open never jumps past onboarding.
    private var pendingOpen by mutableStateOf<String?>(null)

    private val gate by lazy { startGate(applicationContext) }

    // The live hosted Navigator, refreshed every recompose. Lets a route be
    // opened from outside any composable (see openRoute). Null until the first frame.
    var navigator: Navigator? = null
        private set

    // Did the last composed frame request reduced motion? Written by a
    // SideEffect each commit, and null only before the first frame.
    var reducedMotion: Boolean? = null
        private set

    // Prefs edges the app listens to, so a theme or night-window change retints
    // the live process now instead of waiting for the next resume or the
    // minute-ticker. Guarded to these keys.
    private val prefs by lazy { getSharedPreferences("book-reader", MODE_PRIVATE) }
    private val themeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key in THEME_KEYS) applyAppearance()
    }

    /** Pushes [route] onto the live navigator; false when none is hosted yet. */
    fun openRoute(route: Route): Boolean {
        // Read once into a local so the push uses the same instance the null check saw.
        val navigator = navigator ?: return false
        navigator.push(route)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PilotAnalytics.start(applicationContext)
        applyAppearance()
        prefs.registerOnSharedPreferenceChangeListener(themeListener)
        // Only a fresh create reads the intent. pendingOpen is not saved, so a recreated activity
        // starts with no pending open rather than replaying one that may already have been carried
        // out.
        if (savedInstanceState == null) pendingOpen = openExtra(intent)
        setContent { App() }
    }

    // An existing task can be brought to the front with a new intent, so a fresh
    // open lives on the intent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // An unrecognised or absent extra leaves any still-pending open untouched instead of
        // clearing it.
        openExtra(intent)?.let { pendingOpen = it }
    }

    override fun onResume() {
        super.onResume()
        PilotAnalytics.resume()
        shelfModel(this).refresh()
        // Pick up a theme or night-window change made while away.
        applyAppearance()
        // Re-check the Ask server, then re-attach the Ask threads.
        AskServer.check(60_000L)
        AskThreads.attach(applicationContext)
    }

    override fun onPause() {
        PilotAnalytics.pause()
        super.onPause()
    }

    // A touch on any screen counts as interaction for the pilot analytics.
    override fun onUserInteraction() {
        super.onUserInteraction()
        PilotAnalytics.interact()
    }

    override fun onDestroy() {
        // The listener is removed so the prefs object stops calling into a destroyed activity.
        prefs.unregisterOnSharedPreferenceChangeListener(themeListener)
        super.onDestroy()
    }

    // Push the palette down to the system bars too, and only when it changed,
    // so edge-to-edge is not re-enabled on every resume. Both bar styles are
    // transparent over the full-bleed canvas.
    private var barsApplied: Boolean? = null

    private fun applyAppearance() {
        val clock = LearningGraph.repository(applicationContext).clock
        val dark = AppAppearance.dark(this, clock.now(), clock.zone())
        this.dark = dark
        // The first call always applies, since null never equals a Boolean. After that, the bars
        // and window are restyled only when the dark flag flips.
        if (barsApplied == dark) return
        barsApplied = dark
        val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        // The same transparent style goes to both the status and navigation bars.
        enableEdgeToEdge(style, style)
        // Paint the window itself in the live canvas colour, after
        // enableEdgeToEdge has set up the bars.
        window.setBackgroundDrawable(ColorDrawable(BlColors.of(dark).canvas.toArgb()))
    }

    @Composable
    private fun App() {
        val repository = remember { LearningGraph.repository(applicationContext) }
        val reduceMotion by remember {
            // A missing snapshot or profile counts as no reduced motion. Until the first emission,
            // false is used.
            repository.snapshot.map { it?.profile?.reduceMotion ?: false }
        }.collectAsState(false)
        // Remember each sleep-window edit from the profile for the appearance logic.
        LaunchedEffect(repository) {
            repository.snapshot
                .map { it?.profile?.let { p -> p.sleepStart to p.sleepEnd } }
                .distinctUntilChanged()
                .collect { window ->
                    if (window != null) {
                        // A null window (no snapshot or no profile) is skipped, so the last
                        // remembered window stays in effect.
                        AppAppearance.rememberSleepWindow(applicationContext, window.first, window.second)
                    }
                }
        }
        LaunchedEffect(Unit) {
            // The loop runs for as long as App stays composed and is cancelled with it.
            while (true) {
                // Wait until the next check aligned to the current clock time,
                // then re-apply the appearance.
                val now = LocalTime.now()
                delay(AppAppearance.msUntilNextCheck(now.second, now.nano))
                applyAppearance()
            }
        }
        BlTheme(dark, reduceMotion) {
            // Mirror the composition's motion signal out to a plain field,
            // written during commit.
            val reduced = LocalReducedMotion.current
            SideEffect { reducedMotion = reduced }
            val navigator = rememberNavigator()
            // The field is assigned only after a successful commit, so outside callers never see a
            // navigator from a discarded composition.
            SideEffect { this@AppActivity.navigator = navigator }
            CompositionLocalProvider(LocalNavigator provides navigator) {
                Shell(navigator)
            }
        }
    }

    @Composable
    private fun Shell(navigator: Navigator) {
        val repository = remember { LearningGraph.repository(applicationContext) }
        // Saved flag that keeps the gate from being checked again and replaying
        // onboarding.
        val gateChecked = rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // After recreation the restored flag is true, so the gate is not asked again.
            if (gateChecked.value) return@LaunchedEffect
            // A failing gate check counts as no onboarding needed.
            val needsOnboarding = runCatching { gate.needsOnboarding() }.getOrDefault(false)
            if (needsOnboarding) navigator.replaceAll(Route.Onboarding(0))
            // This is set only after any replaceAll, so the nav host first composes with
            // onboarding already in place.
            gateChecked.value = true
        }
        // Carry out a pending open once the gate has been checked: onboarding
        // wins and drops the request, anyone past the gate lands on the book tab
        // and, when there is one, the last place on top of it.
        val open = pendingOpen
        // Keyed on both values, so an open that arrives before the gate check waits and then runs
        // once the flag flips.
        LaunchedEffect(open, gateChecked.value) {
            if (open == null || !gateChecked.value) return@LaunchedEffect
            // The gate replaced the whole stack with onboarding, so the request is dropped rather
            // than queued behind it.
            if (navigator.overlay.any { it is Route.Onboarding }) {
                pendingOpen = null
                return@LaunchedEffect
            }
            val book = Route.Tab(MainTab.Book)
            navigator.push(book)
            val place = ReminderOpen.lastPlace(applicationContext, repository)
            // The place goes on top only if the book tab actually became current after the push.
            if (place != null && navigator.current == book) navigator.push(place)
            pendingOpen = null
        }
        // Back leaves an open overlay before it ever closes the app.
        val canPop = remember { derivedStateOf { navigator.canPop } }
        // The two handlers take opposite conditions, so exactly one is enabled at any time.
        BackHandler(canPop.value) { navigator.pop() }
        // At the root, Back finishes the activity.
        BackHandler(!canPop.value) { finish() }
        // Full-bleed canvas in the live palette; the nav host appears once the
        // gate has been checked.
        Box(
            modifier = Modifier.fillMaxSize().background(BlColors.of(dark).canvas),
            contentAlignment = Alignment.TopStart,
        ) {
            if (gateChecked.value) {
                AppNavHost(navigator, gate)
            }
        }
    }

    companion object {
        /** Extra naming a surface the activity should bring the user to once
         *  onboarding has been cleared; absent for an ordinary launch. */
        const val EXTRA_OPEN = "open"
        const val OPEN_BOOK = "book"

        // Older open value; still accepted and treated as OPEN_BOOK.
        const val OPEN_TODAY_LEGACY = "today"

        /** The open target an intent carries, or null. Anything but a recognised
         *  target is dropped. */
        fun openExtra(intent: Intent?): String? =
            openValue(intent?.getStringExtra(EXTRA_OPEN))

        fun openValue(value: String?): String? = when (value) {
            // Both the current and the legacy value open the book.
            OPEN_BOOK -> OPEN_BOOK
            // The legacy value is mapped to OPEN_BOOK, so later code compares against only one
            // target.
            OPEN_TODAY_LEGACY -> OPEN_BOOK
            else -> null
        }

        // The prefs keys that can change the palette.
        private val THEME_KEYS = setOf("dark", "theme", "sleepStart", "sleepEnd")
    }
}
