/*
 * Turns SVG path data strings into 24×24 vector images for icons. circle and rect build path
 * strings from numbers, and PlainShapes combines those with literal strings into fixed shapes.
 * solid fills one shape in black with the even-odd rule, and BlIcons gives each icon name one of
 * those shapes through solid, so icons that share a shape draw the same. lucide instead strokes
 * any number of paths with no fill. The properties of each object are computed once, when that
 * object is first accessed.
 */
package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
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
        // Each string becomes its own stroked path, added in argument order so later paths draw
        // over earlier ones; with no paths the result is an empty 24dp image.
        for (p in paths) {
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
    // wi and hi are the straight edge lengths left once both rounded corners are taken off; for
    // rect(4, 4, 16, 16, 2) both come to 12.
    val wi = w - 2 * r
    val hi = h - 2 * r
    // The path starts just right of the top-left corner and goes clockwise, one straight edge and
    // then one quarter arc of radius r each time: for that example it runs from (6,4) to (18,4),
    // arcs to (20,6), goes down to (20,18), and so on back to (6,4). Float interpolation writes
    // numbers such as 6.0, which SVG path data accepts. If 2r is more than w or h, the edge
    // lengths go negative.
    return "M${x + r} ${y}h${wi}a$r $r 0 0 1 $r ${r}v${hi}a$r $r 0 0 1 ${-r} ${r}h${-wi}" +
        "a$r $r 0 0 1 ${-r} ${-r}v${-hi}a$r $r 0 0 1 $r ${-r}z"
}

/**
 * The placeholder of an icon whose art is missing: one plain [shape] (SVG path data, see
 * [PlainShapes]) filled in black, which an Icon's tint recolours. A ring's hole is left by the
 * even-odd rule.
 */
internal fun solid(name: String, shape: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(shape), pathFillType = PathFillType.EvenOdd, fill = SolidColor(Color.Black))
        .build()

/** The plain shapes the placeholders are filled from; icons that sit side by side get different ones. */
internal object PlainShapes {
    // A disc of radius 9 centred in the 24-unit box, 3 units in from each edge.
    val dot = circle(12f, 12f, 9f)
    // The second circle lies inside the first, so under solid's even-odd fill it becomes a hole,
    // leaving a band from radius 5 to 10.
    val ring = circle(12f, 12f, 10f) + circle(12f, 12f, 5f)
    val square = rect(4f, 4f, 16f, 16f, 2f)
    val tall = rect(6f, 2f, 12f, 20f, 2f)
    val wide = rect(2f, 6f, 20f, 12f, 2f)
    val bar = rect(2f, 9f, 20f, 6f, 2f)
    // The literal shapes use absolute coordinates inside 0–24; diamond's points sit 1 unit in from
    // each edge.
    const val diamond = "M12 1L23 12L12 23L1 12z"
    const val up = "M12 3L22 20H2z"
    const val down = "M2 4H22L12 21z"
    const val left = "M19 2V22L4 12z"
    const val right = "M5 2V22L20 12z"
    // A plus whose arms are 6 units thick, spanning 2 to 22 both ways.
    const val plus = "M9 2h6v7h7v6h-7v7H9v-7H2V9h7z"
    // Twelve corner points trace an X centred on (12,12), whose inner corners are (12,8.5),
    // (15.5,12), (12,15.5) and (8.5,12).
    const val cross = "M17.7 2.8L21.2 6.3L15.5 12L21.2 17.7L17.7 21.2L12 15.5L6.3 21.2L2.8 17.7L8.5 12L2.8 6.3L6.3 2.8L12 8.5z"
}

/** The app's shared icons. The art is missing, so each icon is one plain placeholder shape. */
object BlIcons {
    /**
     * Each property builds its image once, and the name passed to solid matches the property name.
     * Several icons share one shape, so arrowLeft, chevronLeft and restart all draw the same
     * left-pointing triangle.
     */
    val arrowLeft: ImageVector = solid("arrowLeft", PlainShapes.left)
    val arrowRight: ImageVector = solid("arrowRight", PlainShapes.right)
    val arrowUp: ImageVector = solid("arrowUp", PlainShapes.up)
    val bell: ImageVector = solid("bell", PlainShapes.up)
    val Book: ImageVector = solid("Book", PlainShapes.tall)
    val bookHeart: ImageVector = solid("bookHeart", PlainShapes.diamond)
    val bookOpen: ImageVector = solid("bookOpen", PlainShapes.wide)
    val calendar: ImageVector = solid("calendar", PlainShapes.square)
    val calendarCheck: ImageVector = solid("calendarCheck", PlainShapes.diamond)
    val check: ImageVector = solid("check", PlainShapes.dot)
    val chevronLeft: ImageVector = solid("chevronLeft", PlainShapes.left)
    val chevronRight: ImageVector = solid("chevronRight", PlainShapes.right)
    val clipboardCheck: ImageVector = solid("clipboardCheck", PlainShapes.tall)
    /**
     * clock, eyeOff, motion, refresh, refreshCw, search and target all use the ring, the only
     * shape with a hole.
     */
    val clock: ImageVector = solid("clock", PlainShapes.ring)
    val copy: ImageVector = solid("copy", PlainShapes.square)
    val crown: ImageVector = solid("crown", PlainShapes.up)
    val Delete: ImageVector = solid("Delete", PlainShapes.bar)
    val download: ImageVector = solid("download", PlainShapes.down)
    val eye: ImageVector = solid("eye", PlainShapes.dot)
    val eyeOff: ImageVector = solid("eyeOff", PlainShapes.ring)
    val flag: ImageVector = solid("flag", PlainShapes.tall)
    val gem: ImageVector = solid("gem", PlainShapes.diamond)
    val graduationCap: ImageVector = solid("graduationCap", PlainShapes.up)
    val heart: ImageVector = solid("heart", PlainShapes.dot)
    val helpCircle: ImageVector = solid("helpCircle", PlainShapes.diamond)
    val inbox: ImageVector = solid("inbox", PlainShapes.square)
    val info: ImageVector = solid("info", PlainShapes.dot)
    val languages: ImageVector = solid("languages", PlainShapes.diamond)
    val lightbulb: ImageVector = solid("lightbulb", PlainShapes.dot)
    val listChecks: ImageVector = solid("listChecks", PlainShapes.tall)
    val message: ImageVector = solid("message", PlainShapes.dot)
    val Mic: ImageVector = solid("Mic", PlainShapes.tall)
    val minus: ImageVector = solid("minus", PlainShapes.bar)
    val Moon: ImageVector = solid("Moon", PlainShapes.dot)
    val motion: ImageVector = solid("motion", PlainShapes.ring)
    val pencil: ImageVector = solid("pencil", PlainShapes.tall)
    val phone: ImageVector = solid("phone", PlainShapes.tall)
    val play: ImageVector = solid("play", PlainShapes.right)
    /**
     * plus and plusMinus draw the same plus shape.
     */
    val plus: ImageVector = solid("plus", PlainShapes.plus)
    val plusMinus: ImageVector = solid("plusMinus", PlainShapes.plus)
    val refresh: ImageVector = solid("refresh", PlainShapes.ring)
    val refreshCw: ImageVector = solid("refreshCw", PlainShapes.ring)
    val restart: ImageVector = solid("restart", PlainShapes.left)
    val save: ImageVector = solid("save", PlainShapes.square)
    val search: ImageVector = solid("search", PlainShapes.ring)
    val send: ImageVector = solid("send", PlainShapes.right)
    val settings: ImageVector = solid("settings", PlainShapes.diamond)
    val share2: ImageVector = solid("share2", PlainShapes.up)
    val shield: ImageVector = solid("shield", PlainShapes.down)
    val shieldCheck: ImageVector = solid("shieldCheck", PlainShapes.down)
    val sparkles: ImageVector = solid("sparkles", PlainShapes.diamond)
    val stamp: ImageVector = solid("stamp", PlainShapes.square)
    val target: ImageVector = solid("target", PlainShapes.ring)
    val textSize: ImageVector = solid("textSize", PlainShapes.tall)
    val timer: ImageVector = solid("timer", PlainShapes.dot)
    val translate: ImageVector = solid("translate", PlainShapes.diamond)
    val users: ImageVector = solid("users", PlainShapes.dot)
    val vibrate: ImageVector = solid("vibrate", PlainShapes.tall)
    val wallet: ImageVector = solid("wallet", PlainShapes.square)
    val wifi: ImageVector = solid("wifi", PlainShapes.wide)
    val wifiOff: ImageVector = solid("wifiOff", PlainShapes.bar)
    val wrench: ImageVector = solid("wrench", PlainShapes.tall)
    /**
     * x is the only icon drawn from the cross shape.
     */
    val x: ImageVector = solid("x", PlainShapes.cross)
    val zap: ImageVector = solid("zap", PlainShapes.diamond)
}
