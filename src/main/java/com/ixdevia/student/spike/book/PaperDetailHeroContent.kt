/*
 * Lays out the hero block of a paper's detail screen inside a column, reading the paper's fields
 * and status and sending button taps to the view model. The status picks at most one action
 * button. Available, update and incomplete papers get a download request, and installed papers
 * with listed books missing from the phone get a quiet download-all. A downloading paper gets a
 * cancel button under its progress bar. Test tags name each piece so UI tests can find them.
 */
package com.ixdevia.student.spike.book

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.book.CleanBar
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.book.CleanNote
import com.ixdevia.student.spike.ui.clean.book.HeroEyebrow
import com.ixdevia.student.spike.ui.clean.book.CleanType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.BlColors

/**
 * Paper-detail hero stack: eyebrow pill -> title -> meta -> failure note -> the
 * call to action chosen by the paper's status.
 */
@Composable
internal fun ColumnScope.PaperDetailHeroContent(
    paper: ShelfPaper,
    colors: BlColors,
    model: ShelfViewModel,
) {
    // Text, icon and tone are read from one eyebrow(paper) result, so they stay consistent with
    // each other.
    val eyebrow =
        eyebrow(paper = paper)
    HeroEyebrow(
        text = eyebrow.text,
        icon = eyebrow.icon,
        tone = eyebrow.tone,
        modifier = Modifier.testTag("paper-status"),
        true,
    )
    Text(
        text = paper.name,
        color = colors.textMain,
        style = CleanType.hero,
    )
    Text(
        text = ShelfCopy.paperMeta(books = paper.books.size, onPhone = paper.booksOnPhone),
        modifier = Modifier.padding(top = 0.dp).testTag("paper-summary"),
        color = colors.textSub,
        style = CleanType.meta,
    )
    val failure =
        paper.failure
    // The failure note appears above the button for any status whenever the paper carries a
    // failure.
    if (failure != null) {
      CleanNote(
          text = ShelfRules.failureBody(failure),
          testTag = "paper-failure",
      )
    }
    when (val status = paper.status) {
      is PaperStatus.Available -> {
        val bytes =
            status
                .bytes
        // A stored failure swaps the size-based label for a fixed text; either way, the tap calls
        // download for the same paper.
        val label =
            if (paper.failure != null) {
              "\u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb"
            } else {
              ShelfCopy.downloadAll(bytes = bytes)
            }
        CleanCta(
            text = label,
            icon = BlIcons.download,
            onClick = {
              model.download(paperId = paper.paperId)
            },
            testTag = "paper-cta",
        )
      }

      is PaperStatus.UpdateAvailable -> {
        val bytes =
            status
                .bytes
        // An update shows a fixed note before its button, and that button reuses download rather
        // than a separate update call.
        CleanNote(
            text = "\u098f\u0996\u09a8\u0995\u09be\u09b0 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3\u09c7\u0987 \u09aa\u09dc\u09be \u099a\u09b2\u09ac\u09c7; \u09a8\u09a4\u09c1\u09a8\u099f\u09be \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u0993 \u09af\u09be\u099a\u09be\u0987 \u09b6\u09c7\u09b7 \u09b9\u09b2\u09c7 \u09b8\u09c7\u099f\u09be \u099a\u09be\u09b2\u09c1 \u09b9\u09ac\u09c7\u0964",
        )
        CleanCta(
            text = ShelfCopy.update(bytes = bytes),
            icon = BlIcons.refreshCw,
            onClick = {
              model.download(paperId = paper.paperId)
            },
            testTag = "paper-cta",
        )
      }

      is PaperStatus.Incomplete -> {
        val bytes =
            status
                .bytes
        CleanCta(
            text = ShelfCopy.rest(bytes = bytes),
            icon = BlIcons.download,
            onClick = {
              model.download(paperId = paper.paperId)
            },
            testTag = "paper-cta",
        )
      }

      PaperStatus.Installed -> {
        // The quiet button shows only if some listed book is not on the phone and allBytes is
        // above zero; with allBytes at 0, nothing is drawn even when books are missing.
        if (paper.books.any({ !it.onPhone && it.listed }) &&
            paper.allBytes > 0
        ) {
          CleanCta(
              text = ShelfCopy.downloadAll(bytes = paper.allBytes),
              icon = BlIcons.download,
              quiet = true,
              onClick = {
                model.downloadAll(paperId = paper.paperId)
              },
              testTag = "paper-cta",
          )
        }
      }

      // Unavailable papers get no button.
      PaperStatus.Unavailable -> {}
      is PaperStatus.Downloading -> {
        val downloading =
            status
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10f.dp),
        ) {
          // weight(1f) lets the bar take the row width left after the percent text, with 10 dp
          // between them.
          CleanBar(
              fraction = downloading.run.fraction,
              modifier = Modifier.weight(1f).testTag("paper-progress"),
          )
          Text(
              text = ShelfCopy.percent(fraction = downloading.run.fraction),
              color = colors.textSub,
              style = CleanType.meta,
          )
        }
        // The progress line gets the part count, not the parts list, plus finished, done and total
        // from the same run.
        Text(
            text =
                ShelfCopy.progressLine(
                    finished = downloading.run.finished,
                    parts = downloading.run.parts.size,
                    done = downloading.run.done,
                    total = downloading.run.total,
                ),
            modifier = Modifier.testTag("paper-progress-line"),
            color = colors.textSub,
            style = CleanType.meta,
        )
        // Cancel uses its own test tag, so tests can tell it apart from the download buttons
        // tagged paper-cta.
        CleanCta(
            text = "\u09ac\u09be\u09a4\u09bf\u09b2 \u0995\u09b0\u09cb",
            icon = BlIcons.x,
            quiet = true,
            onClick = {
              model.cancel(paperId = paper.paperId)
            },
            testTag = "paper-cancel",
        )
      }
    }
}
