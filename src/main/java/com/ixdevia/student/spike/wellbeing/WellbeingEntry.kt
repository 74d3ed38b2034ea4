/*
 * Builds the wellbeing screen from the repository's persisted config, or from the interim defaults
 * until one loads. It lays out a primary helpline card, further call rows, an emergency row,
 * calming steps with a breathing pacer, tips and a footnote. Every call entry goes through dial,
 * which opens the dial pad with the number filled in and returns a value only when no app can take
 * the intent. That value goes into one shared saveable field that drives a fallback message. A
 * clock value refreshed every 30 seconds feeds WellbeingModel.status, so the open or closed labels
 * follow the time of day.
 */
package com.ixdevia.student.spike.wellbeing

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.ui.TactileColors
import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.bnDigits
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.book.CleanBackBar
import com.ixdevia.student.spike.ui.clean.book.CleanColors
import com.ixdevia.student.spike.ui.clean.book.CleanColumn
import com.ixdevia.student.spike.ui.clean.book.CleanHero
import com.ixdevia.student.spike.ui.clean.book.CleanNote
import com.ixdevia.student.spike.ui.clean.book.CleanType
import com.ixdevia.student.spike.ui.clean.book.EyebrowTone
import com.ixdevia.student.spike.ui.clean.book.HeroEyebrow
import com.ixdevia.student.spike.ui.clean.book.NumberDot
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.icons.WellbeingIcons
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.delay

/** Inhale / exhale lengths for the optional breathing pacer (ms). */
private const val IN_MS = 4_000
private const val OUT_MS = 6_000
/**
 * Six cycles of IN_MS plus OUT_MS, at 4,000 + 6,000 ms each, add up to 60,000 ms, so a full pacer
 * run lasts one minute.
 */
private const val BREATHS = 6

/** Wellbeing / helpline services screen. */
@Composable
fun WellbeingEntry(navigator: Navigator) {
  val c = Bl.colors
  val context = LocalContext.current
  // Ticked every 30s so a helpline's open/closed status updates without a restart.
  var now by remember { mutableLongStateOf(WellbeingClock.now()) }
  LaunchedEffect(Unit) {
    // The loop has no exit of its own; it ends when the effect's coroutine is cancelled as the
    // screen leaves composition. A shown status can lag real time by up to 30 seconds.
    while (true) { delay(30_000); now = WellbeingClock.now() }
  }
  // Keyed on context so the same repository lookup is reused across recompositions.
  val repo = remember(context) { LearningGraph.repository(context) }
  val snap by repo.snapshot.collectAsStateWithLifecycle()
  // snap is null before the first snapshot arrives, so persisted is null and the defaults below
  // apply.
  val persisted = snap?.config

  // Rebuilt only when the persisted config changes; falls back to the interim defaults.
  val ui = remember(persisted) { WellbeingModel.of(persisted ?: ConfigDefaults.INTERIM) }
  // Number shown on screen when no dialer app could handle the call.
  var noDialerNumber by rememberSaveable { mutableStateOf<String?>(null) }

  Column(
    Modifier
      .fillMaxSize()
      .background(c.canvas)
      .testTag("wellbeing"),
  ) {
    CleanBackBar(crumbs = emptyList(), page = "কথা বলার জায়গা", onBack = navigator::pop)
    // weight(1f) gives the scroll area all the height left under the back bar, so the bar stays
    // fixed while the content scrolls.
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
      CleanColumn(Modifier.padding(top = 16.dp, bottom = 28.dp).navigationBarsPadding()) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
          // Title + calm reassurance.
          Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
              "মন খারাপ লাগছে? একা না।",
              style = CleanType.hero,
              color = c.textMain,
              modifier = Modifier.semantics { heading() }.testTag("wellbeing-title"),
            )
            Text(
              "পড়ার চাপ, পরীক্ষার ভয় বা অন্য কিছু নিয়ে মন ভারী লাগলে কারও সাথে কথা বলা সাহায্য করে — পরিবারের কেউ, বন্ধু, শিক্ষক, বা নিচের হেল্পলাইন।",
              style = Bl.type.body,
              color = c.textMain,
            )
          }

          // The first helpline is shown as the hero.
          val helpline = ui.helplines.first()
          // ui.helplines must hold at least one entry, since first() above throws on an empty
          // list. Status is recomputed from now on each 30-second tick.
          val status = WellbeingModel.status(ui, helpline, now)
          // A successful dial returns null, which clears any earlier fallback message; a failed
          // one stores this helpline's phone line for display.
          HelplineHero(helpline, status, onCall = {
            noDialerNumber = dial(context, helpline.dialUri, helpline.phoneLine)
          })

          Column {
            // Remaining helplines as call rows.
            CleanLabel("আরও যেখানে কল করা যায়")
            // drop(1) skips the helpline already shown in the hero; with a single helpline no rows
            // appear here, but the label above still does.
            ui.helplines.drop(1).forEach { row ->
              val rowStatus = WellbeingModel.status(ui, row, now)
              // The subtitle joins the formatted phone, the hours and the live status with a
              // middle dot, in that order.
              CleanRow(
                title = row.name,
                subtitle = listOf(
                  Helplines.displayPhone(row.phoneLine),
                  row.hoursLine,
                  rowStatus.text,
                ).joinToString(" · "),
                leading = {
                  Icon(
                    WellbeingIcons.phone,
                    contentDescription = null,
                    tint = c.textSub,
                    modifier = Modifier.size(20.dp),
                  )
                },
                onClick = { noDialerNumber = dial(context, row.dialUri, row.phoneLine) },
                trailing = { CallMark() },
                testTag = "wellbeing-call-${row.helplineId}",
                modifier = Modifier.semantics { contentDescription = WellbeingCopy.callDescription(row.helplineId, row.name) },
              )
            }

            // Emergency number, same dial path.
            CleanRow(
              title = ui.emergencyTitle,
              subtitle = ui.emergencyDescription,
              leading = {
                Icon(
                  WellbeingIcons.phone,
                  contentDescription = null,
                  tint = c.textSub,
                  modifier = Modifier.size(20.dp),
                )
              },
              onClick = {
                noDialerNumber = dial(
                  context, ui.emergencyDialUri, WellbeingModel.shownNumber(ui.emergencyDialUri),
                )
              },
              trailing = { CallMark() },
              noDivider = true,
              testTag = "wellbeing-call-999",
              modifier = Modifier.semantics { contentDescription = "৯৯৯-এ কল করো, নম্বরটা ডায়াল প্যাডে বসবে" },
            )

            // Shown when no dialer app was found, keeping the number visible.
            noDialerNumber?.let { number ->
              Text(
                "এই ফোনে ডায়াল করার অ্যাপ পাওয়া যায়নি। নম্বরটা লিখে রাখো: $number",
                style = Bl.type.small,
                color = c.textMain,
                modifier = Modifier.padding(top = 8.dp).testTag("wellbeing-no-dialer"),
              )
            }
            // Shown in every case, matching dial's use of ACTION_DIAL, which only opens the dial
            // pad and never places the call itself.
            CleanNote(
              text = "বোতাম চাপলে নম্বরটা শুধু ডায়াল প্যাডে বসবে — কল তুমি নিজে করবে।",
              modifier = Modifier.padding(top = 8.dp),
            )
          }

          // Calming steps and breathing pacer.
          CalmGroup()

          // Tips from the config.
          TipsGroup(ui)

          // Footnote from the config.
          CleanNote(text = ui.footnote, testTag = "wellbeing-footnote")
        }
      }
    }
  }
}

/**
 * Opens the dialer with [uri] prefilled. Returns null on success, or [shown] when no dialer app
 * exists so the screen can keep the number visible.
 */
private fun dial(context: Context, uri: String, shown: String): String? =
  try {
    // FLAG_ACTIVITY_NEW_TASK lets the intent start even when context is not an Activity.
    context.startActivity(
      Intent(Intent.ACTION_DIAL, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
    // null tells the caller to clear any fallback number it is showing.
    null
  } catch (_: ActivityNotFoundException) {
    // Only ActivityNotFoundException is caught. On a device with no dialer the caller gets shown
    // back and keeps it in noDialerNumber.
    shown
  }

/** The phone glyph used on the tap-to-call rows. */
@Composable
private fun CallMark() {
  // No content description, because each row sets its own spoken description through semantics.
  Icon(
    WellbeingIcons.phone,
    contentDescription = null,
    tint = Bl.colors.emeraldInk,
    modifier = Modifier.size(20.dp),
  )
}

/** Hero card for the primary helpline. */
@Composable
private fun HelplineHero(h: HelplineCardUi, status: HelplineStatus, onCall: () -> Unit) {
  val c = Bl.colors
  // The eyebrow's icon and tone depend only on status.open: open gives a check on emerald, and
  // anything else gives a clock on amber.
  CleanHero(testTag = "wellbeing-helpline") {
    // Availability pill.
    HeroEyebrow(
      text = status.text,
      icon = if (status.open) BlIcons.check else BlIcons.clock,
      tone = if (status.open) EyebrowTone.Emerald else EyebrowTone.Amber,
      modifier = Modifier.testTag("wellbeing-status"),
      true,
    )
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
      // Marked as a heading so screen readers can jump straight to the helpline name.
      Text(
        h.name,
        style = CleanType.hero,
        color = c.textMain,
        modifier = Modifier.semantics { heading() },
      )
      Text(h.description, style = Bl.type.body, color = c.textMain)
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
      // Formatted with Helplines.displayPhone, the same as the call rows, so the hero and the rows
      // show the number alike.
      Text(
        Helplines.displayPhone(h.phoneLine),
        style = CleanType.rowTitle.copy(fontWeight = FontWeight.Bold),
        color = c.textMain,
        modifier = Modifier.testTag("wellbeing-phone"),
      )
      // The call-rate note is tied to this exact helplineId; any other id shows no note.
      if (h.helplineId == "kaan-pete-roi") {
        Text(
          "সাধারণ কল রেট প্রযোজ্য",
          style = Bl.type.small,
          color = c.textSub,
          modifier = Modifier.testTag("wellbeing-call-rate"),
        )
      }
      Text(h.hoursLine, style = Bl.type.body, color = c.textMain, modifier = Modifier.testTag("wellbeing-hours"))
    }
    // The spoken label comes from WellbeingCopy.callDescription, the same source the call rows
    // use.
    CallButton(
      "কল করো",
      onCall,
      "wellbeing-call",
      WellbeingCopy.callDescription(h.helplineId, h.name),
    )
  }
}

/** A full-width tactile tap-to-call button with a phone glyph; [description] is the spoken label. */
@Composable
private fun CallButton(text: String, onClick: () -> Unit, testTag: String, description: String) {
  val colors = Bl.colors
  // The same ctaFace color fills the first three slots, so the face looks identical whichever of
  // them applies; only the fourth, content slot differs.
  val tactileColors = TactileColors(
    CleanColors.ctaFace(colors),
    CleanColors.ctaFace(colors),
    CleanColors.ctaFace(colors),
    CleanColors.onCta(colors),
  )
  // The description set in semantics here is what screen readers speak, which is why the inner
  // icon has none.
  TactileSurface(
    onClick,
    tactileColors,
    Modifier
      .fillMaxWidth()
      .semantics { contentDescription = description }
      .testTag(testTag),
    radius = 16.dp,
    minHeight = 54.dp,
    depth = 0.dp,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The tint uses tactileColors.content, so the icon and the text share the onCta color.
      Icon(
        WellbeingIcons.phone,
        contentDescription = null,
        tint = tactileColors.content,
        modifier = Modifier.size(20.dp),
      )
      Spacer(Modifier.width(8.dp))
      Text(text, style = CleanType.cta, color = tactileColors.content)
    }
  }
}

/** Numbered calming steps followed by the breathing pacer. */
@Composable
private fun CalmGroup() {
  Column(Modifier.testTag("wellbeing-calm"), Arrangement.Top, Alignment.Start) {
    CleanLabel("এখনই একটু শান্ত হই")
    CleanNote(
      text = "এখন ফোন করা না গেলে এগুলো একটু করে দেখো — ইন্টারনেট লাগবে না।",
      modifier = Modifier.padding(bottom = 4.dp),
    )
    // forEachIndexed counts from zero, so i + 1 numbers the steps from one before bnDigits
    // converts them; for example, index 2 shows as step 3.
    WellbeingCopy.CALM_STEPS.forEachIndexed { i, step ->
      FlatTextRow(step, hairline = true, leading = { NumberDot(bnDigits("${i + 1}")) })
    }
    Spacer(Modifier.height(12.dp))
    BreathingPacer()
  }
}

/** A flat row: leading accessory + wrapping text, with an optional hairline below. */
@Composable
private fun FlatTextRow(text: String, hairline: Boolean, leading: @Composable () -> Unit) {
  val colors = Bl.colors
  Column(Modifier.fillMaxWidth()) {
    // heightIn(min = 52.dp) keeps single-line rows the same height. Alignment.Top, together with
    // the text's 2dp top padding, lines up the first line of text with the leading accessory
    // instead of centering wrapped text.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .padding(horizontal = 4.dp, vertical = 10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      leading()
      Spacer(Modifier.width(14.dp))
      // weight(1f) gives the text the remaining width, so long text wraps instead of overflowing
      // the row.
      Text(
        text,
        style = Bl.type.body,
        color = colors.textMain,
        modifier = Modifier.weight(1f).padding(top = 2.dp),
      )
    }
    if (hairline) {
      Box(
        Modifier
          .fillMaxWidth()
          .height(1.dp)
          .background(colors.cardBorder),
      )
    }
  }
}

/**
 * Visual pacer + (re)start. Runs [BREATHS] inhale/exhale cycles, then stops on its own; with
 * reduced motion the circle stays still and only the label changes.
 */
@Composable
private fun BreathingPacer() {
  val c = Bl.colors
  val reduced = LocalReducedMotion.current
  // running and finished are saveable, so after recreation the effect keyed on running starts
  // again from the first inhale. inhaling and scale use plain remember and go back to their
  // initial values.
  var running by rememberSaveable { mutableStateOf(false) }
  var finished by rememberSaveable { mutableStateOf(false) }
  var inhaling by remember { mutableStateOf(true) }
  val scale = remember { Animatable(0.6f) }

  // Keyed on running: toggling it cancels the current run mid-animation and launches a fresh
  // effect, which for false only snaps the circle back to 0.6.
  LaunchedEffect(running) {
    if (!running) { scale.snapTo(0.6f); return@LaunchedEffect }
    // reduced is read when the effect starts, so a mid-run change to reduced motion applies only
    // to the next run.
    repeat(BREATHS) {
      inhaling = true
      // With reduced motion the scale never moves, so the circle stays at 0.6 of 128dp, about
      // 76.8dp, and only the label flips with inhaling.
      if (reduced) delay(IN_MS.toLong()) else scale.animateTo(1f, tween(IN_MS, easing = LinearEasing))
      inhaling = false
      if (reduced) delay(OUT_MS.toLong()) else scale.animateTo(0.6f, tween(OUT_MS, easing = LinearEasing))
    }
    // Reached only after all six cycles finish. A user stop cancels the coroutine before these
    // lines run, so finished stays false.
    running = false
    finished = true
  }

  Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    // The 148dp box is taller than the 128dp circle at full scale, which leaves room for the 2dp
    // border.
    if (running) {
      Box(
        Modifier
          .fillMaxWidth()
          .height(148.dp)
          .testTag("wellbeing-breathe-pacer"),
        contentAlignment = Alignment.Center,
      ) {
        Box(
          Modifier
            .size(128.dp)
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
            .background(c.skySoft, CircleShape)
            .border(2.dp, c.sky, CircleShape),
        )
        // A polite live region lets screen readers announce each inhale and exhale change without
        // interrupting current speech.
        Text(
          if (inhaling) "শ্বাস নাও…" else "ধীরে ছাড়ো…",
          style = Bl.type.label,
          fontWeight = FontWeight.SemiBold,
          color = c.skyInk,
          modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
      }
    }
    // The completion text appears only after a natural finish and goes away as soon as the button
    // is pressed, since onClick clears finished.
    if (finished && !running) {
      Text(
        "এক মিনিট হয়ে গেছে। চাইলে আরেকবার করো।",
        style = Bl.type.small,
        color = c.textSub,
        modifier = Modifier.testTag("wellbeing-breathe-done"),
      )
    }
    // One button both starts and stops the pacer: it flips running and always clears finished.
    CleanCta(
      text = if (running) "থামাও" else "এক মিনিট শ্বাসের অনুশীলন",
      onClick = { running = !running; finished = false },
      quiet = true,
      icon = if (running) BlIcons.x else BlIcons.clock,
      testTag = "wellbeing-breathe",
    )
  }
}

/** The configurable simple-tips group. */
@Composable
private fun TipsGroup(ui: WellbeingUi) {
  val colors = Bl.colors
  Column(Modifier.testTag("wellbeing-tips")) {
    CleanLabel(ui.tipsTitle)
    // Every tip but the last gets a hairline. With three tips lastIndex is 2, so indexes 0 and 1
    // get one; an empty list draws only the label.
    ui.tips.forEachIndexed { i, tip ->
      FlatTextRow(
        tip,
        hairline = i < ui.tips.lastIndex,
        leading = {
          Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            // The fixed 32dp slot centers the small bullet, so every tip's text starts at the same
            // horizontal offset.
            Box(Modifier.size(6.dp).background(colors.emptyStroke, CircleShape))
          }
        },
      )
    }
  }
}
