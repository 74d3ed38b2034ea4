package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Builds a 24dp vector from one or more Lucide path strings (scaled 0–24).
 * Each path is drawn with a black 2px stroke, round caps and round joins,
 * and no fill.
 */
internal fun lucide(name: String, vararg paths: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        for (p in paths) {
            // Each string becomes its own path, all sharing one stroke style.
            addPath(
                pathData = addPathNodes(p),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()

/** Lucide's two-arc circle, as SVG data (r centred at cx, cy). */
internal fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0"

/** Lucide's rect with a corner radius, as SVG path data. */
internal fun rect(x: Float, y: Float, w: Float, h: Float, r: Float): String {
    // Straight edge lengths are the sides minus both corner radii, so w=18, r=2 gives wi=14.
    val wi = w - 2 * r
    val hi = h - 2 * r
    // Starts after the top-left corner and runs clockwise using relative commands, so each arc
    // steps by r in x and y.
    return "M${x + r} ${y}h${wi}a$r $r 0 0 1 $r ${r}v${hi}a$r $r 0 0 1 ${-r} ${r}h${-wi}" +
        "a$r $r 0 0 1 ${-r} ${-r}v${-hi}a$r $r 0 0 1 $r ${-r}z"
}

/** The app's shared icons. The art is missing, so each icon is one plain placeholder shape. */
object BlIcons {
    val arrowLeft: ImageVector = lucide("arrowLeft", circle(12f, 12f, 6f))
    val arrowRight: ImageVector = lucide("arrowRight", circle(12f, 12f, 6f))
    val arrowUp: ImageVector = lucide("arrowUp", circle(12f, 12f, 6f))
    val bell: ImageVector = lucide("bell", circle(12f, 12f, 9f))
    val Book: ImageVector = lucide("Book", rect(5f, 2f, 14f, 20f, 2f))
    val bookHeart: ImageVector = lucide("bookHeart", rect(5f, 2f, 14f, 20f, 2f))
    val bookOpen: ImageVector = lucide("bookOpen", rect(2f, 6f, 20f, 12f, 2f))
    val calendar: ImageVector = lucide("calendar", rect(3f, 3f, 18f, 18f, 2f))
    val calendarCheck: ImageVector = lucide("calendarCheck", rect(3f, 3f, 18f, 18f, 2f))
    val check: ImageVector = lucide("check", circle(12f, 12f, 6f))
    val chevronLeft: ImageVector = lucide("chevronLeft", circle(12f, 12f, 6f))
    val chevronRight: ImageVector = lucide("chevronRight", circle(12f, 12f, 6f))
    val clipboardCheck: ImageVector = lucide("clipboardCheck", rect(5f, 2f, 14f, 20f, 2f))
    val clock: ImageVector = lucide("clock", circle(12f, 12f, 9f))
    val copy: ImageVector = lucide("copy", rect(3f, 3f, 18f, 18f, 2f))
    val crown: ImageVector = lucide("crown", rect(2f, 6f, 20f, 12f, 2f))
    val Delete: ImageVector = lucide("Delete", rect(3f, 3f, 18f, 18f, 2f))
    val download: ImageVector = lucide("download", circle(12f, 12f, 6f))
    val eye: ImageVector = lucide("eye", rect(2f, 6f, 20f, 12f, 2f))
    val eyeOff: ImageVector = lucide("eyeOff", rect(2f, 6f, 20f, 12f, 2f))
    val flag: ImageVector = lucide("flag", rect(5f, 2f, 14f, 20f, 2f))
    val gem: ImageVector = lucide("gem", circle(12f, 12f, 9f))
    val graduationCap: ImageVector = lucide("graduationCap", rect(2f, 6f, 20f, 12f, 2f))
    val heart: ImageVector = lucide("heart", circle(12f, 12f, 9f))
    val helpCircle: ImageVector = lucide("helpCircle", circle(12f, 12f, 9f))
    val inbox: ImageVector = lucide("inbox", rect(2f, 6f, 20f, 12f, 2f))
    val info: ImageVector = lucide("info", circle(12f, 12f, 9f))
    val languages: ImageVector = lucide("languages", rect(3f, 3f, 18f, 18f, 2f))
    val lightbulb: ImageVector = lucide("lightbulb", circle(12f, 12f, 9f))
    val listChecks: ImageVector = lucide("listChecks", rect(3f, 3f, 18f, 18f, 2f))
    val message: ImageVector = lucide("message", rect(2f, 6f, 20f, 12f, 2f))
    val Mic: ImageVector = lucide("Mic", rect(5f, 2f, 14f, 20f, 2f))
    val minus: ImageVector = lucide("minus", circle(12f, 12f, 6f))
    val Moon: ImageVector = lucide("Moon", circle(12f, 12f, 9f))
    val motion: ImageVector = lucide("motion", circle(12f, 12f, 9f))
    val pencil: ImageVector = lucide("pencil", rect(5f, 2f, 14f, 20f, 2f))
    val phone: ImageVector = lucide("phone", rect(5f, 2f, 14f, 20f, 2f))
    val play: ImageVector = lucide("play", circle(12f, 12f, 9f))
    val plus: ImageVector = lucide("plus", circle(12f, 12f, 6f))
    val plusMinus: ImageVector = lucide("plusMinus", rect(3f, 3f, 18f, 18f, 2f))
    val refresh: ImageVector = lucide("refresh", circle(12f, 12f, 9f))
    val refreshCw: ImageVector = lucide("refreshCw", circle(12f, 12f, 9f))
    val restart: ImageVector = lucide("restart", circle(12f, 12f, 9f))
    val save: ImageVector = lucide("save", rect(3f, 3f, 18f, 18f, 2f))
    val search: ImageVector = lucide("search", circle(12f, 12f, 9f))
    val send: ImageVector = lucide("send", rect(2f, 6f, 20f, 12f, 2f))
    val settings: ImageVector = lucide("settings", circle(12f, 12f, 9f))
    val share2: ImageVector = lucide("share2", circle(12f, 12f, 9f))
    val shield: ImageVector = lucide("shield", rect(5f, 2f, 14f, 20f, 2f))
    val shieldCheck: ImageVector = lucide("shieldCheck", rect(5f, 2f, 14f, 20f, 2f))
    val sparkles: ImageVector = lucide("sparkles", circle(12f, 12f, 6f))
    val stamp: ImageVector = lucide("stamp", rect(3f, 3f, 18f, 18f, 2f))
    val target: ImageVector = lucide("target", circle(12f, 12f, 9f))
    val textSize: ImageVector = lucide("textSize", rect(3f, 3f, 18f, 18f, 2f))
    val timer: ImageVector = lucide("timer", circle(12f, 12f, 9f))
    val translate: ImageVector = lucide("translate", rect(3f, 3f, 18f, 18f, 2f))
    val users: ImageVector = lucide("users", circle(12f, 12f, 9f))
    val vibrate: ImageVector = lucide("vibrate", rect(5f, 2f, 14f, 20f, 2f))
    val wallet: ImageVector = lucide("wallet", rect(2f, 6f, 20f, 12f, 2f))
    val wifi: ImageVector = lucide("wifi", circle(12f, 12f, 9f))
    val wifiOff: ImageVector = lucide("wifiOff", circle(12f, 12f, 9f))
    val wrench: ImageVector = lucide("wrench", rect(5f, 2f, 14f, 20f, 2f))
    val x: ImageVector = lucide("x", circle(12f, 12f, 6f))
    val zap: ImageVector = lucide("zap", rect(5f, 2f, 14f, 20f, 2f))
}
