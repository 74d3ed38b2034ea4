package com.ixdevia.student.spike.resources

import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.webkit.WebViewAssetLoader
import com.ixdevia.student.spike.app.ContentProtection
import com.ixdevia.student.spike.ui.BoialHeader
import com.ixdevia.student.spike.ui.BoialPageTitle
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.theme.Bl
import java.io.ByteArrayInputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Bottom sheets opened from the resource rows: note, figure, link, gate, pick, topic list,
// download-all, report and the HTML simulation. Each sheet only picks what to show; the
// body of each is a child composable that is handed what it needs to render.

// ── the note sheet ───────────────────────────────────────────────────────────

@Composable
fun NoteSheet(scope: ResScope, view: ResView, onBack: () -> Unit, onClose: () -> Unit) {
    val r = view.res
    val payload = r.payload as? ResPayload.Note ?: return
    val c = Bl.colors
    // Opening the note counts as opening the resource.
    LaunchedEffect(r.id) { markOpened(r) }

    BlSheet(onClose, "res-note-sheet") {
        ResSheetHead(
            r.title,
            "\u09b6\u09bf\u0995\u09cd\u09b7\u0995\u09c7\u09b0 \u09a8\u09cb\u099f \u00b7 \u099b\u09be\u09aa\u09be \u09ac\u0987\u09df\u09c7\u09b0 \u0985\u0982\u09b6 \u09a8\u09df",
            onClose,
        )
        // Scrollable body under a fixed head.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            ResBody {
                NoteSheetBody(r, payload, scope, view, c, onBack)
            }
        }
    }
}

internal fun markOpened(r: Res) {
    // The state is read before the update so the DONE transition can be detected. Reopening a
    // resource that is already DONE never reports it again.
    val before = ResProgressRules.state(r, ResourceProgress.get(r.id))
    ResourceProgress.update(r) { p -> ResProgressRules.opened(r, p, System.currentTimeMillis()) }
    // Report completion only on the first transition to DONE.
    if (before != ResState.DONE && ResProgressRules.state(r, ResourceProgress.get(r.id)) == ResState.DONE) {
        ResourceEvents.done(r)
    }
}

// ── the figure sheet (svg / webp) ────────────────────────────────────────────

@Composable
fun FigureSheet(scope: ResScope, view: ResView, onBack: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val r = view.res
    val d = r.payload as? ResPayload.Diagram ?: return
    val c = Bl.colors
    // The dark variant when the theme is dark and the figure has one.
    val art = (if (c.dark) d.dark else null) ?: d.light
    val media = remember(ctx) { Media.attach(ctx) }
    val have = scope.has(art.sha256)
    // The figure file once loaded from the media store; if it isn't on the phone yet, a
    // download is queued when the network allows.
    val file = remember(art.sha256) { mutableStateOf<java.io.File?>(null) }
    LaunchedEffect(r.id) { markOpened(r) }
    // Keyed on `have`, so when the download lands and the file becomes present, this reruns and
    // loads it. The network state is not a key: if it is OFF now, nothing is queued while these
    // keys stay the same.
    LaunchedEffect(art.sha256, have) {
        if (have) {
            file.value = withContext(Dispatchers.IO) { verifyFigureFile(media, art) }
        } else if (scope.net != Net.OFF) {
            ResourceDownloads.attach(ctx)
            ResourceDownloads.enqueue(
                DlRequest(art.sha256, art.bytes, MediaPurpose.FIGURE, scope.paperId, r.id, null, true),
            )
        }
    }
    val zoom = remember { mutableFloatStateOf(1f) }
    // A figure with no declared media type is treated like SVG and goes through the sandboxed
    // WebView.
    val sandbox = art.mediaType == "image/svg+xml" || art.mediaType == null
    BlSheet(onClose, "res-fig-sheet", false) {
        ResSheetHead(r.title, "ছবি", onClose)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            ResBody {
                with(FigureSheetBody(scope, view, c, d, r, onBack, sandbox, file, zoom, media)) { invoke() }
            }
        }
    }
}

/**
 * Renders an SVG figure in a locked-down [WebView] served from a local asset domain. The
 * zoom slider is mirrored onto it via [WebView.zoomBy].
 */

@Composable
internal fun SvgFigure(file: java.io.File, zoom: Float, modifier: Modifier) {
    // The WebView carries this FigScale as its tag so the `update` block can read it back. It is
    // remembered per file, so a new file starts a fresh one. The slider's zoom is turned into a
    // relative step `base * zoom / now`, clamped to 0.02–50. For example, with base 1, slider 2
    // and now 1, the step is zoomBy(2). Once now reaches 2 the step is 1 and is skipped.
    val fig = remember(file) { FigScale() }
    // Push the slider's delta onto the WebView. `update` runs on every recomposition;
    // a delta of ~1 does nothing.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                tag = fig
                settings.javaScriptEnabled = false
                // The figure reaches the page only through the asset loader, never by a file or
                // content URI.
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                // A figure needs nothing from the network; only the asset loader answers.
                settings.blockNetworkLoads = true
                settings.domStorageEnabled = false
                ContentProtection.prepareWebView(this)
                settings.setSupportZoom(true)
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                // Mixed content is refused outright.
                settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // A transparent page lets the sheet's own colour show around the figure.
                setBackgroundColor(0)
                // The page allows images only from its own origin (the asset host) and inline
                // styles only. No scripts, fonts or other fetches pass this policy.
                val html = ("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" " +
                    "content=\"width=device-width,initial-scale=1\">" +
                    "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; img-src 'self'; style-src 'unsafe-inline'\"></head>" +
                    "<body style=\"margin:0;display:flex;align-items:center;justify-content:center\">" +
                    "<img src=\"figure.svg\" alt=\"\" style=\"max-width:100%;height:auto\"></body></html>").toByteArray()
                // The path handler receives the path after "/fig/". Any name other than the two
                // below returns null, so the WebView finds nothing there.
                val loader = WebViewAssetLoader.Builder()
                    .setDomain(FIG_HOST)
                    .addPathHandler("/fig/") { path ->
                        when (path) {
                            "index.html" -> WebResourceResponse("text/html", "UTF-8", ByteArrayInputStream(html))
                            "figure.svg" -> WebResourceResponse("image/svg+xml", "UTF-8", 200, "OK",
                                mapOf("Cache-Control" to "no-store"), Media.attach(ctx).serve(file))
                            else -> null
                        }
                    }.build()
                webViewClient = SvgFigureWebViewClient(loader, fig)
                // The page is requested as https on FIG_HOST so the asset loader can intercept it;
                // nothing is fetched from a real server.
                loadUrl("https://$FIG_HOST/fig/index.html")
            }
        },
        modifier = modifier.testTag("res-fig-svg"),
        onRelease = { it.destroy() },
        update = { wv ->
            val f = wv.tag as? FigScale ?: return@AndroidView
            if (f.base <= 0f || f.now <= 0f) return@AndroidView
            val want = (f.base * zoom / f.now).coerceIn(0.02f, 50f)
            if (abs(want - 1f) > 0.01f) wv.zoomBy(want)
        },
    )
}

/** Made-up domain the asset loader serves the figure page from. */
private const val FIG_HOST = "fig.sandbox.example"

// ── the link dialog ──────────────────────────────────────────────────────────

@Composable
fun LinkSheet(
    scope: ResScope,
    view: ResView,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val r = view.res
    val l = r.payload as? ResPayload.Link ?: return
    BlSheet(onClose, "res-link-sheet") {
        ResSheetHead("YouTube-এ খুলবে?", r.title, onClose)
        ResBody {
            LinkSheetBody(r, l, scope, onClose)
        }
    }
}

// ── the gate sheet ───────────────────────────────────────────────────────────

@Composable
fun GateSheet(onShow: () -> Unit, onClose: () -> Unit) {
    BlSheet(onClose, "res-gate-sheet") {
        ResSheetHead("আগে নিজে করে দেখো", null, onClose)
        ResBody {
            GateSheetBody(onClose, onShow)
        }
    }
}

// ── the pick sheet ───────────────────────────────────────────────────────────

@Composable
fun PickSheet(scope: ResScope, ids: List<String>, onOpen: (ResView) -> Unit, onClose: () -> Unit) {
    // Unknown ids are dropped, so the title counts only the views that were found.
    val views = ids.mapNotNull { scope.view(it) }
    BlSheet(onClose, "res-pick-sheet") {
        ResSheetHead(ResourceCopy.pickTitle(ResourceText.n(views.size)), null, onClose)
        ResBody {
            PickSheetRows(views, scope, onOpen)(this)
        }
    }
}

// ── the topic list ───────────────────────────────────────────────────────────

@Composable
fun TopicListSheet(
    scope: ResScope,
    topics: List<String>,
    title: String?,
    onOpen: (ResView) -> Unit,
    onDownloadAll: (List<ResView>) -> Unit,
    onClose: () -> Unit,
) {
    // A resource placed under several topics is listed once, in the position of the first topic
    // that lists it.
    val vs = topics.flatMap { ResourcePlacement.listed(scope.views, it) }.distinctBy { it.id }
    // The count is taken over the deduplicated list, so it never exceeds the total shown.
    val done = vs.count(scope::done)
    BlSheet(onClose, "res-list-sheet") {
        // A leading " · " is stripped so the subtitle never starts with the separator.
        ResSheetHead(
            "ভিডিও ও অ্যানিমেশন",
            ResourceCopy.resListSub(title.orEmpty(), ResourceText.n(vs.size), ResourceText.n(done))
                .removePrefix(" · "),
            onClose,
        )
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            ResBody {
                with(TopicListBody(vs, topics, scope, onOpen, onDownloadAll)) { ResBody() }
            }
        }
    }
}

fun topicTitle(scope: ResScope, topicId: String): String? {
    // The topic's Bengali title from the first paper whose topic map has a non-blank one.
    return scope.papers.firstNotNullOfOrNull {
        // Blank titles are skipped in favour of the next paper. The result is null when no paper
        // has one.
        it.paper.topicMap.node(topicId)?.titleBn?.trim()?.ifEmpty { null }
    }
}

@Composable
internal fun ListGroup(sc: ResScope, label: String, vs: List<ResView>, onOpen: (ResView) -> Unit, time: Boolean = false) {
    if (vs.isEmpty()) return
    Column {
        CleanLabel(label)
        vs.forEachIndexed { i, v ->
            val face = sc.face(v)
            // The time lead is only looked up for groups asked to show it. When there is one, it
            // is prefixed to the row's usual meta.
            val t = if (time) sc.lineSpot(v) else null
            val lead = t?.let { sc.place(it.refs)?.first }
            ResRow(
                face,
                { onOpen(v) },
                last = i == vs.lastIndex,
                meta = if (lead == null) face.meta else ResourceCopy.resListRowM(lead, face.meta),
            )
        }
    }
}

/** Videos that can go offline, are not on the phone yet, and have no download under way
 *  (a failed one may be tried again). */
fun downloadable(scope: ResScope, list: List<ResView>): List<ResView> = list.filter { v ->
    val p = v.res.payload as? ResPayload.Video ?: return@filter false
    if (!p.offline || scope.onPhone(v.res)) return@filter false
    // A video whose download failed counts as downloadable again; one that is queued or running
    // does not.
    scope.download(v.res).let { it == null || it is com.ixdevia.student.spike.resources.DlState.Failed }
}

/** The file to fetch: the chosen quality if it can go offline, else the first file that can. */
fun pickFile(scope: ResScope, v: ResView): VideoFile? {
    val p = v.res.payload as? ResPayload.Video ?: return null
    // If the chosen quality is missing or cannot go offline, the first offline file is used
    // instead. The result is null when no file can go offline.
    return p.file(scope.settings.quality)?.takeIf { it.offline }
        ?: p.files.firstOrNull { it.offline }
}

/**
 * Confirms downloading every video in [ids] at once, showing the total size at each quality.
 */
@Composable
fun DownloadAllSheet(scope: ResScope, ids: List<String>, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Ids with no view are dropped, as are non-video resources on the next line.
    val vs = ids.mapNotNull { scope.view(it) }
    val vids = vs.filter { it.res.payload is ResPayload.Video }

    // Total bytes at each quality.
    val hi = vids.sumOf { (it.res.payload as ResPayload.Video).file("hi")?.bytes ?: 0L }
    val lo = vids.sumOf { (it.res.payload as ResPayload.Video).file("lo")?.bytes ?: 0L }

    BlSheet(onClose, "res-dl-all-sheet") {
        ResSheetHead("সব ভিডিও ফোনে নামাবে?", null, onClose)
        ResBody {
            with(DownloadAllSheetBody(vids, hi, lo, scope, ctx, onClose)) { Content() }
        }
    }
}

// ── 'ভুল আছে?' — report ─────────────────────────────────────────────────────────
//
// Lets the student say what was wrong with a video or animation: one of a fixed set of
// kinds plus an optional note.

@Composable
fun ResReportSheet(scope: ResScope, view: ResView, pos: Int?, onClose: () -> Unit) {
    val c = Bl.colors
    val r = view.res
    val video = r.payload is ResPayload.Video
    val labels = if (video) ResourceCopy.REPORT_KINDS_VIDEO else ResourceCopy.REPORT_KINDS_ANIM
    val kinds = if (video) ResReportKinds.VIDEO else ResReportKinds.ANIM
    // Null means no kind has been chosen yet.
    val kind = remember { mutableStateOf<Int?>(null) }
    val detail = remember { mutableStateOf("") }
    BlSheet(onClose, "res-report-sheet") {
        ResSheetHead(
            if (video) "ভিডিওতে ভুল?" else "অ্যানিমেশনে ভুল?",
            r.title,
            onClose,
        )
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            ResBody {
                ReportSheetBody(pos, c, r, kinds, onClose, labels, kind, detail)(this)
            }
        }
    }
}

// ── in-app HTML simulation ────────────────────────────────────────────────────

@Composable
fun HtmlSimSheet(scope: ResScope, view: ResView, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val r = view.res
    val sim = r.payload as? ResPayload.HtmlSim ?: return
    val c = Bl.colors
    // Whether the simulation is open full screen.
    val full = remember { mutableStateOf(false) }
    // This is the download state for this simulation's file, or null when none is tracked.
    val dl = ResourceDownloads.states.collectAsState().value[sim.sha256]
    val has = scope.has(sim.sha256)
    BlSheet(onClose, "res-html-sheet") {
        ResSheetHead(r.title, ResourceCopy.simHtmlMeta(r.creditBn ?: r.creditEn.orEmpty()), onClose)
        ResBody {
            HtmlSimSheetBody(has, dl, sim, ctx, scope, r, c, full)
        }
    }
    // The full-screen dialog is composed beside the sheet, not inside it, and closing it only
    // clears `full`.
    if (full.value) HtmlSimFull(scope, view) { full.value = false }
}

/**
 * The simulation in a full-screen dialog, loaded from the local file in a [SandboxWebView].
 */
@Composable
private fun HtmlSimFull(sc: ResScope, v: ResView, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val r = v.res
    // This is only reached from HtmlSimSheet, which has already checked that the payload is
    // HtmlSim.
    val sim = r.payload as ResPayload.HtmlSim
    val c = Bl.colors
    // This is null when the file is not on the phone, and the message below is shown instead.
    val file = remember(sim.sha256) { Media.attach(ctx).local(sim.sha256) }
    // The open time is taken once per entry and handed to htmlSimDispose when the dialog leaves.
    val opened = remember { System.currentTimeMillis() }

    // Opening the simulation full screen counts as touching it.
    LaunchedEffect(r.id) { ResourceProgress.update(r) { p -> ResProgressRules.touched(r, p, System.currentTimeMillis()) } }
    // This runs when the dialog closes or the resource changes.
    DisposableEffect(r.id) { HtmlSimFullDisposeEffect(opened, r) }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(Modifier.fillMaxSize().background(c.card).testTag("res-html-full")) {
            BoialHeader {
                HtmlSimFullExitButton(onClose)(this)
            }
            BoialPageTitle(r.title)
            if (file == null) {
                GreyLine("সিমুলেশনটা খোলা গেল না", Modifier.padding(16.dp))
            } else {
                AndroidView(
                    factory = { SandboxWebView(it, file) },
                    modifier = Modifier.fillMaxWidth().weight(1f).testTag("res-html-web"),
                    onRelease = { it.destroy() },
                )
            }
        }
    }
}
