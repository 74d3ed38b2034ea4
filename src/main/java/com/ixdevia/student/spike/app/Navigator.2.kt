package com.ixdevia.student.spike.app

import android.content.Context
import android.content.ContextWrapper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf

// Gives composables access to the current Navigator; null when none is provided.
val LocalNavigator = staticCompositionLocalOf<Navigator?> { null }

/**
 * Restored through Navigator.Saver when the screen is recreated. initial runs only when no saved
 * state exists, so changing the default never replaces a restored route.
 */
@Composable
fun rememberNavigator(initial: () -> Route = { Route.Tab(Navigator.HOME) }): Navigator =
    rememberSaveable(saver = Navigator.Saver) { Navigator.create(initial()) }

// Walks the ContextWrapper chain until an AppActivity is found.
fun Context.findAppActivity(): AppActivity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<AppActivity>().firstOrNull()

// Opens a route through the hosting AppActivity; false when there is none.
fun openAppRoute(context: Context, route: Route): Boolean = context.findAppActivity()?.openRoute(route) ?: false
