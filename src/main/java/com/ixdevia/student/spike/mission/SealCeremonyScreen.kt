/*
 * Shows the celebration screen for a sealed topic. The screen wrapper reads a repository snapshot,
 * finds the topic's board reference, and chooses between a loading skeleton, an empty state and
 * the celebration body. Once the topic is sealed, an effect adds the topic id to the profile's
 * shownCeremonies. The body plays haptics and bumps a confetti counter on first show, records the
 * hero into a graphics layer while drawing it, and on share turns that layer into PNG bytes for
 * shareSeal. shareSeal writes the bytes to the cache, builds a send intent with a content URI or
 * plain text, and opens a chooser.
 */
package com.ixdevia.student.spike.mission

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.BoialHeader
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.clean.MapCta
import com.ixdevia.student.spike.ui.clean.MapHero
import com.ixdevia.student.spike.ui.clean.MapIcons
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.Haptics
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.theme.Bl
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen wrapper around [SealBody]: it pulls live state from the repository, marks the ceremony
 * as shown once the topic is sealed, and falls back to an empty state while the topic isn't sealed.
 */
@Composable
fun SealCeremonyScreen(nav: Navigator, topicId: String) {
    val repository = rememberLearningRepository()
    val stateHolder = rememberSnapshot(repository)
    val snap = stateHolder.value
    // ref is null while the snapshot is loading or when BookBoards.find has no match for topicId;
    // sealed is then null too, so only an explicit true counts as sealed below.
    val ref = snap?.let { BookBoards.find(it.course, it.derived, it.papers, topicId) }
    val sealed = ref?.status?.sealedOnce

    // Mark the ceremony as shown once the topic is known to be sealed (and only once).
    LaunchedEffect(snap != null, sealed) {
        // The effect restarts only when the snapshot first appears or sealed changes, not on every
        // new snapshot, and it reads stateHolder.value afresh rather than the captured snap.
        val s = stateHolder.value ?: return@LaunchedEffect
        val p = s.profile ?: return@LaunchedEffect
        // The membership check stops the id being appended twice when the effect reruns; the copy
        // is built from the lambda's argument, not from p.
        if (sealed == true && topicId !in p.shownCeremonies) {
            repository.updateProfile { it.copy(shownCeremonies = it.shownCeremonies + topicId) }
        }
    }

    Column(
        Modifier.fillMaxSize().background(Bl.colors.canvas).testTag("seal-screen"),
    ) {
        BoialHeader {
            BlIconButton(
                BlIcons.x,
                "\u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09cb",
                { nav.pop() },
                Modifier.testTag("seal-close"),
            )
        }

        when {
            // Null snapshot shows the hero skeleton; a missing ref or a sealed value of false or
            // null shows the empty state with a back action; any other case shows the celebration
            // body.
            snap == null -> {
                LoadingSkeleton(SkeletonKind.Hero)
            }
            ref == null || sealed != true -> {
                EmptyState(
                    MapIcons.trophy,
                    "\u098f\u0987 \u099f\u09aa\u09bf\u0995 \u098f\u0996\u09a8\u09cb \u0986\u09df\u09a4\u09cd\u09a4 \u09b9\u09df\u09a8\u09bf",
                    "\u09b8\u09ac \u099f\u09be\u0987\u09aa \u09aa\u09c7\u09b0\u09c7 \u098f\u0995\u099f\u09be \u09ac\u09b8 \u099a\u09cd\u09af\u09be\u09b2\u09c7\u099e\u09cd\u099c \u099c\u09bf\u09a4\u09b2\u09c7\u0987 \u099f\u09aa\u09bf\u0995 \u0986\u09df\u09a4\u09cd\u09a4 \u09b9\u09ac\u09c7\u0964",
                    StateAction("\u09ae\u09cd\u09af\u09be\u09aa\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993", { nav.pop() }, "seal-back"),
                )
            }
            else -> {
                // The board is rebuilt only when ref changes, and the seal model only when ref, ui
                // or snap.derived change.
                val ui = remember(ref) { BookBoards.board(ref) }
                val sealUi = remember(ref, ui, snap.derived) { TopicBoardModel.seal(snap.course, ref, ui, snap.derived) }
                // sealUi.day wins when present; otherwise the day comes from snap.now, and
                // MissionCopy.date formats it into the string that sharing later uses.
                val day = MissionCopy.date(
                    sealUi.day ?: MissionEvents.day(snap.now),
                )
                SealBody(
                    ui = sealUi,
                    day = day,
                    haptics = snap.profile.haptics,
                    onNext = {
                        val next = sealUi.next
                        nav.pop() // back to the reading room, then jump to the next task or the map
                        nav.push(next?.let(BookBoards::readRoute) ?: Route.Tab(MainTab.Map))
                    },
                    onClose = { nav.pop() },
                )
            }
        }
    }
}

/** The celebration panel itself (hero + actions). */
@Composable
private fun SealBody(
    ui: SealUi,
    day: String,
    haptics: Boolean,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = Bl.colors
    val view = LocalView.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the rendered hero so it can be exported as the share image.
    val picture = rememberGraphicsLayer()
    // fired is saved state, so it survives recreation such as rotation and the effect below won't
    // replay haptics; confetti is plain remember and restarts at 0.
    var fired by rememberSaveable { mutableStateOf(false) }
    var confetti by remember { mutableIntStateOf(0) }
    // Runs once each time SealBody enters composition; the fired guard turns a restored run into a
    // no-op.
    LaunchedEffect(Unit) {
        if (!fired) {
            fired = true
            if (haptics) Haptics.success(view)
            confetti += 1
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    ) {
        ContentWidth(
            Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 28.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                MapHero(
                    Modifier
                        .drawWithContent {
                            // Record the hero over the canvas colour, then draw the recording on screen.
                            picture.record {
                                // Painting the canvas colour first gives the exported image a
                                // solid background behind the hero content.
                                drawRect(colors.canvas)
                                this@drawWithContent.drawContent()
                            }
                            // record only captures into the layer; this call is what actually puts
                            // the hero on screen.
                            drawLayer(picture)
                        }
                        .testTag("seal-hero"),
                    true,
                ) {
                    // Raising confetti changes the key, so this heading Text is dropped and
                    // composed anew rather than reused.
                    key(confetti) {
                        Text(
                            "\u0986\u09df\u09a4\u09cd\u09a4!",
                            color = colors.textMain,
                            fontSize = 30.sp,
                        )
                    }
                    Text(ui.title, color = colors.textSub)
                }

                // A null nextLabel falls back to a fixed label, matching onNext's fallback to the
                // Map tab.
                MapCta(
                    label = ui.nextLabel ?: "\u09ae\u09cd\u09af\u09be\u09aa\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                    onClick = onNext,
                    testTag = "seal-next",
                )

                // Runs on the composition's scope, so a share still in progress is cancelled if
                // SealBody leaves composition. Any failure while capturing or compressing becomes
                // a null png, which shareSeal turns into a text-only share. PNG is lossless, so
                // the quality argument of 100 has no effect.
                val onShare: () -> Unit = {
                    scope.launch {
                        val png = runCatching {
                            val bitmap = picture.toImageBitmap().asAndroidBitmap()
                            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                        }.getOrNull()
                        shareSeal(context, ui.title, day, png)
                    }
                }

                // Stack Done + Share on large font scales or narrow screens so the labels aren't truncated.
                if (LocalDensity.current.fontScale >= 1.15f || LocalConfiguration.current.screenWidthDp < 380) {
                    // For example, fontScale 1.15 or a width of 379dp gives stacked buttons, while
                    // 1.1 at 400dp uses the row.
                    MapCta("\u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09cb", onClose, secondary = true, testTag = "seal-done")
                    MapCta("\u09ac\u09a8\u09cd\u09a7\u09c1\u09a6\u09c7\u09b0 \u09a6\u09c7\u0996\u09be\u0993", onShare, secondary = true, testTag = "seal-share", trailingIcon = BlIcons.share2)
                } else {
                    // Each button gets weight 1f, so the two split the row width equally after the
                    // 10dp gap.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        MapCta("\u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09cb", onClose, Modifier.weight(1f), secondary = true, testTag = "seal-done")
                        MapCta("\u09ac\u09a8\u09cd\u09a7\u09c1\u09a6\u09c7\u09b0 \u09a6\u09c7\u0996\u09be\u0993", onShare, Modifier.weight(1f), secondary = true, testTag = "seal-share", trailingIcon = BlIcons.share2)
                    }
                }
            }
        }
    }
}

/** Writes [png] to the app cache and opens the chooser via FileProvider, or falls back to text if
 *  there is no image. A failed FileProvider write must not crash the UI. */
internal suspend fun shareSeal(context: Context, topic: String, sealedOn: String, png: ByteArray?) {
    // uri is null when png is null or when mkdirs, writeBytes or getUriForFile throws. The file
    // name is fixed, so each share overwrites the last image. The authority must match a
    // FileProvider declared as packageName plus ".share".
    val uri = png?.let { bytes ->
        withContext(Dispatchers.IO) {
            runCatching {
                val dir = File(context.cacheDir, "share").apply { mkdirs() }
                val file = File(dir, "seal.png").apply { writeBytes(bytes) }
                FileProvider.getUriForFile(context, "${context.packageName}.share", file)
            }.getOrNull()
        }
    }
    // The text extra is set before the branch, so image shares carry the caption as well.
    val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, MissionCopy.shareText(topic, sealedOn))
    if (uri != null) {
        // The read grant flag covers URIs in the intent's data and clipData, not extras, so
        // clipData is set to let the receiving app open the EXTRA_STREAM URI.
        send.setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        send.clipData = ClipData.newRawUri(null, uri)
    } else {
        send.setType("text/plain")
    }
    // Any exception from startActivity is swallowed, so a failed launch leaves the screen
    // unchanged without crashing.
    runCatching { context.startActivity(Intent.createChooser(send, "\u0995\u09cb\u09a5\u09be\u09df \u09b6\u09c7\u09df\u09be\u09b0 \u0995\u09b0\u09ac\u09c7?")) }
}
