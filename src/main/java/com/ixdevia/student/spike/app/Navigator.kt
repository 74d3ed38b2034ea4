package com.ixdevia.student.spike.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.snapshots.SnapshotStateList

// Gives composables access to the current Navigator; null when none is provided.
val LocalNavigator = staticCompositionLocalOf<Navigator?> { null }

/**
 * Restored through Navigator.Saver when the screen is recreated. initial runs only when no saved
 * state exists, so changing the default never replaces a restored route.
 */
@Composable
fun rememberNavigator(initial: () -> Route = { Route.Tab(Navigator.HOME) }): Navigator =
    rememberSaveable(saver = Navigator.Saver) { Navigator.create(initial()) }

/**
 * Keeps one back stack per tab plus an overlay above all of them. Every stack stays non-empty and
 * starts with its tab's root route.
 */
class Navigator private constructor(
    stacks: Map<MainTab, List<Route>>,
    overlay: List<Route>,
    selected: MainTab,
) {
    val stacks = mutableStateMapOf<MainTab, SnapshotStateList<Route>>()
    val selected = mutableStateOf(selected)
    val overlay = mutableStateListOf<Route>().also { it.addAll(overlay) }

    /**
     * Paper id the Book tab should focus after a [Route.BookPaper] navigation. It is not a
     * route on any stack; it is saved as its own section of the encoding.
     */
    val bookFocus = mutableStateOf<String?>(null)
    val reselect = mutableStateOf<Pair<MainTab, Long>?>(null)

    init {
        MainTab.entries.forEach { tab ->
            this.stacks[tab] = mutableStateListOf<Route>().apply { addAll(stacks[tab] ?: listOf(Route.Tab(tab))) }
        }
    }

    val current: Route
        get() = overlay.lastOrNull() ?: stack(selected.value).last()
    val canPop: Boolean
        get() = overlay.isNotEmpty() || stack(selected.value).size > 1 || selected.value != HOME
    val bottomBarHidden: Boolean
        get() = overlay.isNotEmpty()

    /** True while the top of the selected tab's stack is not a global route. */
    val tabEmphasis: Boolean
        get() = !stack(selected.value).last().isGlobal()

    /** Returns the pending book focus and clears it. */
    fun consumeBookFocus(): String? = bookFocus.value.also { bookFocus.value = null }

    fun stack(tab: MainTab): SnapshotStateList<Route> = stacks.getValue(tab)

    fun push(r: Route) {
        // A BookPaper route is never stored. It reopens the Book tab at its root and leaves the
        // paper id for the tab to consume.
        if (r is Route.BookPaper) {
            push(Route.Tab(MainTab.Book))
            bookFocus.value = r.paperId
            return
        }
        if (r is Route.Tab) {
            overlay.clear()
            selected.value = r.tab
            resetToRoot(r.tab)
            return
        }
        // Pushing the route already on top does nothing, so repeated taps add no duplicate
        // entries.
        if (r == current) return
        (if (r.isOverlay() || overlay.isNotEmpty()) overlay else stack(selected.value)).add(r)
    }

    fun replaceAll(r: Route) {
        if (r is Route.BookPaper) {
            replaceAll(Route.Tab(MainTab.Book))
            bookFocus.value = r.paperId
            return
        }
        overlay.clear()
        MainTab.entries.forEach(::resetToRoot)
        when {
            r is Route.Tab -> selected.value = r.tab
            r.isOverlay() -> {
                selected.value = HOME
                overlay.add(r)
            }
            else -> {
                selected.value = HOME
                stack(HOME).add(r)
            }
        }
    }

    fun pop(): Boolean = when {
        overlay.isNotEmpty() -> { overlay.removeAt(overlay.lastIndex); true }
        stack(selected.value).size > 1 -> { stack(selected.value).removeAt(stack(selected.value).lastIndex); true }
        selected.value != HOME -> { selected.value = HOME; true }
        else -> false
    }

    fun selectTab(t: MainTab) {
        if (t == selected.value) {
            resetToRoot(t)
            // nanoTime makes each reselect a distinct state value, even for the same tab twice.
            reselect.value = t to System.nanoTime()
        }
        selected.value = t
    }

    private fun resetToRoot(tab: MainTab) {
        val stack = stack(tab)
        // Skips the write when the stack is already just its root, so observers see no change.
        if (stack.size != 1 || stack[0] != Route.Tab(tab)) {
            stack.clear()
            stack.add(Route.Tab(tab))
        }
    }

    /**
     * One "key=encoded route" entry per route, bottom to top, e.g. "selected=Map", "Book=…",
     * "overlay=…".
     */
    fun save(): ArrayList<String> {
        val saved = arrayListOf("selected=${selected.value.name}")
        MainTab.entries.forEach { tab ->
            stack(tab).forEach { saved.add("${tab.name}=${Route.encode(it)}") }
        }
        overlay.forEach { saved.add("overlay=${Route.encode(it)}") }
        // The pending book focus is saved as an encoded BookPaper route.
        bookFocus.value?.let { saved.add("bookFocus=${Route.encode(Route.BookPaper(it))}") }
        return saved
    }

    companion object {
        val HOME = MainTab.Book

        fun create(start: Route = Route.Tab(HOME)): Navigator =
            Navigator(emptyMap(), emptyList(), HOME).also { it.replaceAll(start) }

        fun restore(saved: List<String>): Navigator {
            var selected = HOME
            val stacks = MainTab.entries.associateWith { mutableListOf<Route>() }
            val overlay = mutableListOf<Route>()
            var pendingFocus: String? = null
            saved.forEach { line ->
                val split = line.indexOf('=')
                // Skips entries with no '=' or an empty key. Only the first '=' splits, so an
                // encoded route may contain '='.
                if (split <= 0) return@forEach
                val key = line.substring(0, split)
                val value = line.substring(split + 1)
                when (key) {
                    "selected" -> MainTab.named(value)?.let { selected = it }
                    "overlay" -> Route.decode(value)?.takeUnless { it is Route.Tab || it is Route.BookPaper }?.let(overlay::add)
                    "bookFocus" -> (Route.decode(value) as? Route.BookPaper)?.let { pendingFocus = it.paperId }
                    else -> MainTab.entries.firstOrNull { it.name == key }?.let { tab ->
                        Route.decode(value)?.let { route ->
                            val stack = stacks.getValue(tab)
                            // Entries before this tab's root route are dropped. After the root,
                            // further Tab or BookPaper entries are dropped.
                            if (stack.isEmpty()) {
                                if (route == Route.Tab(tab)) stack.add(route)
                            } else if (route !is Route.Tab && route !is Route.BookPaper) {
                                stack.add(route)
                            }
                        }
                    }
                }
            }
            return Navigator(
                stacks = stacks.mapValues { it.value.ifEmpty { listOf(Route.Tab(it.key)) } },
                overlay = overlay,
                selected = selected,
            ).also { it.bookFocus.value = pendingFocus }
        }

        val Saver: Saver<Navigator, Any> = Saver(
            save = { it.save() },
            restore = { (it as? List<*>)?.let { saved -> restore(saved.filterIsInstance<String>()) } },
        )
    }
}
