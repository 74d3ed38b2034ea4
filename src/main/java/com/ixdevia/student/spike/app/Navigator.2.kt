package com.ixdevia.student.spike.app

import android.content.Context
import android.content.ContextWrapper


// Walks the ContextWrapper chain until an AppActivity is found.
fun Context.findAppActivity(): AppActivity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<AppActivity>().firstOrNull()

// Opens a route through the hosting AppActivity; false when there is none.
fun openAppRoute(context: Context, route: Route): Boolean = context.findAppActivity()?.openRoute(route) ?: false
