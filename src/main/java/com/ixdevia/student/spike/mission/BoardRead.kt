/*
 * A board read target: reader route, plus whether reading continues.
 */
package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.app.Route

data class BoardRead(val route: Route, val continues: Boolean)
