/*
 * Settings-page entry that shows the resource settings group and pushes the downloads route from
 * it.
 */
package com.ixdevia.student.spike.app

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.resources.ResourceSettingsGroup

/** 设置页的资源群入口。细节在 :resources。 */
@Composable
fun ResourceSettings(nav: Navigator) {
    ResourceSettingsGroup(onDownloads = { nav.push(Route.ResourceDownloads) })
}
