/*
 * Renders the body of a scrollable commerce sheet and picks one page from the current page string:
 * a downloaded-pack screen, the pack policy, a manual bKash payment screen for the active order,
 * or an offer screen for the pack, AI or top-up plan. CommerceHostSheet gets every state holder
 * from its caller and reads them during composition, so changes to page, activeOrder or
 * commerceState recompose the sheet. Navigation writes go to CommerceUi.page, not to the read-only
 * page parameter. Network work runs on the supplied scope through CommerceGraph, and policyFrom
 * must hold the return page before "policy" is shown.
 */
package com.ixdevia.student.spike.commerce

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The caller owns every MutableState here. This class never clears transaction, last4 or consent,
 * and the only time it writes editClaim back to false is after a successful manual submit.
 */
internal class CommerceHostSheet(
    private val colors: BlColors,
    private val editClaim: MutableState<Boolean>,
    private val context: Context,
    private val transaction: MutableState<String>,
    private val last4: MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val policyFrom: MutableState<String>,
    private val export: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    private val consent: MutableState<Boolean>,
    private val page: androidx.compose.runtime.State<String?>,
    private val activeOrder: androidx.compose.runtime.State<JSONObject?>,
    private val commerceState: androidx.compose.runtime.State<CommerceState>,
    private val note: MutableState<String?>,
) {
    /**
     * Declared as a ColumnScope extension with this sheet as dispatch receiver, so it can only be
     * called from inside a caller's column. The body ignores that scope and builds its own Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Each page branch below ends in a return, so one composition emits exactly one page's
        // content inside this scrolling, 14 dp–spaced column.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Download page: Keep hands a suggested zip file name to the caller's export launcher,
            // and whoever registered that launcher handles the resulting Uri. Play closes the
            // commerce UI through CommerceUi::close.
            if (page.value == "download") {
                Text(
                    "তোমার ভিডিওবুক",
                    color = colors.textMain,
                    style = Bl.type.title
                )
                DownloadedPack(onKeep = {
                    export.launch("boial-physics-pack.zip")
                }, onPlay = CommerceUi::close)
                // Returning from invoke here skips every later page branch for this composition.
                return
            }
            // Policy page: the back button and the bottom CTA set the same target, so leaving
            // either way lands on the page recorded in policyFrom.
            if (page.value == "policy") {
                TextButton(
                    onClick = { CommerceUi.page.value = policyFrom.value },
                    Modifier.heightIn(min = 44.dp)
                ) {
                    Text(
                        "‹ ফিরে যাও",
                        color = colors.textMain,
                        style = Bl.type.label
                    )
                }
                Text(
                    "প্যাকের নিয়ম",
                    color = colors.textMain,
                    style = Bl.type.title
                )
                Text(
                    "কেনার আগে জেনে নাও",
                    color = colors.textSub,
                    style = Bl.type.label
                )
                // Each CommerceCopy.policy entry is destructured into a title and a body, and a
                // divider comes before each one.
                CommerceCopy.policy.forEach { (title, body) ->
                    HorizontalDivider(color = colors.cardBorder)
                    Text(title, color = colors.textMain, style = Bl.type.label)
                    Text(
                        body,
                        color = colors.textMain,
                        style = Bl.type.small.copy(lineHeight = 25.sp)
                    )
                }
                CleanCta(
                    "বুঝেছি, ফিরে যাই",
                    { CommerceUi.page.value = policyFrom.value },
                    Modifier.fillMaxWidth(),
                )
                return
            }
            // Manual payment page. If activeOrder is null, only the title is drawn, and no amount,
            // form or error line.
            if (page.value == "manual") {
                val order = activeOrder.value
                Text(
                    "bKash পেমেন্ট",
                    color = colors.textMain,
                    style = Bl.type.title
                )
                if (order != null) {
                    // optInt gives 0 for a missing amountBdt, so an order without that key shows
                    // the currency sign followed by bn(0).
                    Text(
                        "৳${
                            bn(
                                order.optInt("amountBdt")
                            )
                        }",
                        color = colors.textMain,
                        style = Bl.type.title,
                        fontWeight = FontWeight.Bold,
                    )
                    // Order matters: "paid" wins first. "awaiting-review" shows the summary only
                    // while editClaim is false. Any other state, including a missing one
                    // (optString gives an empty string), shows the payment form.
                    when {
                        order.optString("state") == "paid" -> {
                            Text(
                                "পেমেন্ট অনুমোদন হয়েছে। তোমার প্যাক বা AI credit চালু আছে।",
                                color = colors.textMain,
                                style = Bl.type.label
                            )
                            CleanCta(
                                "ফিরে যাই",
                                {
                                    // A paid order with product "pack" returns to the download
                                    // page, and every other product returns to the wallet.
                                    CommerceUi.page.value =
                                        if (order.optString("product") ==
                                            "pack"
                                        ) {
                                            "download"
                                        } else {
                                            "wallet"
                                        }
                                },
                                Modifier.fillMaxWidth(),
                            )
                        }

                        order.optString("state") ==
                                "awaiting-review" &&
                                !editClaim.value -> {
                            Text(
                                "তোমার পেমেন্টের তথ্য জমা হয়েছে। যাচাই শেষে প্যাক বা AI প্ল্যান চালু হবে।",
                                color = colors.textMain,
                                style = Bl.type.label
                            )
                            Text(
                                "ট্রানজেকশন ID: ${
                                    order.optString(
                                        "claimedTransaction"
                                    )
                                }",
                                color = colors.textSub,
                                style = Bl.type.small
                            )
                            CleanCta(
                                "পেমেন্টের অবস্থা দেখো",
                                {
                                    // The purchase check is started and the page is switched to
                                    // the wallet in the same click handler.
                                    CommerceGraph.checkPurchases()
                                    CommerceUi.page.value = "wallet"
                                },
                                Modifier.fillMaxWidth(),
                            )
                            // Setting editClaim sends an awaiting-review order into the else
                            // branch, so the user sees the form again for the same order.
                            TextButton(
                                onClick = {
                                    editClaim.value = true
                                },
                                Modifier.heightIn(min = 44.dp)
                            ) {
                                Text(
                                    "যাচাই শেষ হয়েছে না, ভুল ঠিক করো",
                                    color = colors.textMain,
                                    style = Bl.type.label
                                )
                            }
                        }

                        else -> {
                            Text(
                                "এই bKash নম্বরে পেমেন্ট করো",
                                color = colors.textMain,
                                style = Bl.type.label
                            )
                            Text(
                                order.optString("receiver"),
                                color = colors.textMain,
                                style = Bl.type.title
                            )
                            // Copies the order's receiver number to the clipboard with the label
                            // "bKash", using the context passed in.
                            TextButton(
                                onClick = {
                                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as
                                            android.content.ClipboardManager
                                    cm.setPrimaryClip(
                                        android.content.ClipData.newPlainText(
                                            "bKash",
                                            order.optString("receiver")
                                        )
                                    )
                                }
                            ) {
                                Text(
                                    "নম্বর কপি করো",
                                    color = colors.textMain,
                                    style = Bl.type.label
                                )
                            }
                            // Input is uppercased, reduced to letters and digits, and cut to 20
                            // characters, so "ab-12 cd" is stored as "AB12CD". isLetterOrDigit
                            // also keeps non-Latin letters and digits, and those then fail the
                            // [A-Z0-9] check that gates the submit button.
                            OutlinedTextField(
                                value = transaction.value,
                                onValueChange = {
                                    transaction.value =
                                        it
                                            .uppercase()
                                            .filter(
                                                Char::isLetterOrDigit
                                            )
                                            .take(
                                                20
                                            )
                                },
                                label = {
                                    Text(
                                        "ট্রানজেকশন ID",
                                        style = Bl.type.small
                                    )
                                },
                                singleLine = true,
                                enabled =
                                    !commerceState.value.busy,
                                modifier =
                                    Modifier.fillMaxWidth()
                            )
                            // Accepts Bengali or ASCII digits but always stores ASCII. Mapping a
                            // String gives a List<Char>, which is why joinToString closes the
                            // chain.
                            OutlinedTextField(
                                value = last4.value,
                                onValueChange = {
                                    last4.value =
                                        it
                                            .map {
                                                // The Bengali digits ০ to ৯ are consecutive code
                                                // points, so subtracting '০' gives the digit value:
                                                // '৭' maps to '0' + 7 = '7'. For example, "০১৭x89"
                                                // maps to "017x89", filtering leaves "01789", and
                                                // take(4) stores "0178".
                                                when (it) {
                                                    in '০'..'৯' ->
                                                        '0' + (it - '০')

                                                    else -> it
                                                }
                                            }
                                            .filter {
                                                it in '0'..'9'
                                            }
                                            .take(4)
                                            .joinToString(
                                                ""
                                            )
                                },
                                label = {
                                    Text(
                                        "প্রেরকের নম্বরের শেষ ৪ ডিজিট",
                                        style = Bl.type.small
                                    )
                                },
                                singleLine = true,
                                enabled =
                                    !commerceState.value.busy,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                modifier =
                                    Modifier.fillMaxWidth()
                            )
                            // Enabled only when not busy, the transaction ID matches 8 to 20
                            // uppercase letters or digits, and exactly four sender digits are
                            // present. The label changes while busy.
                            CleanCta(
                                if (commerceState.value.busy)
                                    "জমা হচ্ছে…"
                                else
                                    "যাচাইয়ের জন্য পাঠাও",
                                {
                                    scope.launch {
                                        // runCatching swallows any failure from submitManual, so a
                                        // failed submit leaves editClaim and both fields unchanged
                                        // and nothing here reports it. Any message has to come
                                        // from commerceState.error.
                                        val ok = runCatching {
                                            CommerceGraph.submitManual(
                                                transaction
                                                    .value,
                                                last4.value
                                            )
                                        }
                                            .isSuccess
                                        if (ok) editClaim.value =
                                            false
                                    }
                                },
                                Modifier.fillMaxWidth(),
                                enabled =
                                    !commerceState.value.busy &&
                                            Regex(
                                                "[A-Z0-9]{8,20}"
                                            )
                                                .matches(
                                                    transaction
                                                        .value
                                                ) &&
                                            last4.value.length ==
                                            4
                            )
                        }
                    }
                    // The shared error line shows under whichever of the three order branches ran.
                    commerceState.value.error?.let {
                        GreyLine(it)
                    }
                }
                return
            }
            // Offer page. The page value "ai" or "topup" selects that plan, and any other value,
            // including null, falls back to the pack plan.
            val pol = commerceState.value.policy
            val kind =
                when (page.value) {
                    "ai" -> "ai"
                    "topup" -> "topup"
                    else -> "pack"
                }
            // If the policy is missing or has no object for this kind, return@Column leaves the
            // column empty, so nothing at all is shown for the offer.
            val plan = pol?.optJSONObject(kind) ?: return@Column
            Text(
                when (kind) {
                    "pack" ->
                        "একবার কিনে, বারবার শেখো"

                    "ai" -> "বইয়ের লাইন থেকেই উত্তর"
                    else -> "আরও AI উত্তর নাও"
                },
                color = colors.textMain,
                style = Bl.type.title
            )
            // The pack shows fixed description text. AI and top-up show the plan's credits count,
            // which is 0 if the key is absent.
            Text(
                when (kind) {
                    "pack" ->
                        "নবম–দশমের Physics ভিডিওবুক। ডাউনলোড করে নেট ছাড়াই দেখে শেখো।"

                    else ->
                        "${
                            bn(
                                plan.optInt(
                                    "credits"
                                )
                            )
                        }টি AI উত্তর"
                },
                color = colors.textMain,
                style = Bl.type.small.copy(lineHeight = 25.sp)
            )
            if (kind ==
                "pack"
            )
                Text(
                    "এই প্যাকের ভিডিওগুলো পাবে। নতুন ভিডিও ও AI প্ল্যান আলাদা।",
                    color = colors.textSub,
                    style = Bl.type.small
                )
            // Price text from price(plan) plus a suffix by kind. For AI with periodDays 30, it is
            // the price followed by " / " and bn(30) with the word for days. The pack gets a
            // one-time word, and top-up gets no suffix.
            Text(
                "${price(plan)}${when {
                    kind ==
                            "ai" -> " / ${bn(plan.optInt("periodDays"))} দিন"

                    kind ==
                            "pack" -> " এককালীন"

                    else -> ""
                }}",
                color = colors.textMain,
                style = Bl.type.title,
                fontWeight = FontWeight.Bold,
            )
            // The discount row appears only when discountBdt is positive. It shows listPriceBdt
            // struck through next to the discount amount in the emerald ink colour.
            if (plan.optInt("discountBdt") > 0)
                Row(
                    horizontalArrangement =
                        Arrangement.spacedBy(
                            8.dp
                        ),
                    verticalAlignment =
                        Alignment.Top
                ) {
                    Text(
                        "৳${
                            bn(
                                plan.optInt(
                                    "listPriceBdt"
                                )
                            )
                        }",
                        color = colors.textSub,
                        style = Bl.type.small.copy(textDecoration = TextDecoration.LineThrough)
                    )
                    Text(
                        "৳${
                            bn(
                                plan.optInt(
                                    "discountBdt"
                                )
                            )
                        } ছাড়",
                        color = colors.emeraldInk,
                        style = Bl.type.small
                    )
                }
            // Consent applies only to the pack. AI and top-up instead show a line saying no pack
            // purchase is needed.
            if (kind ==
                "pack"
            ) {
                PolicyLink {
                    // policyFrom is written before the page switch so the policy page's back
                    // actions return here to the pack offer.
                    policyFrom.value = "pack"
                    CommerceUi.page.value = "policy"
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checkbox is locked while a request is busy, so consent cannot change
                    // during checkout.
                    Checkbox(
                        checked = consent.value,
                        onCheckedChange = {
                            consent.value = it
                        },
                        enabled = !commerceState.value.busy
                    )
                    Text(
                        "প্যাকের সুবিধাগুলো বুঝেছি।",
                        color = colors.textMain,
                        style = Bl.type.small
                    )
                }
            }
            else Text("Physics প্যাক কেনা লাগবে না। উত্তর পাওয়া না গেলে credit কাটবে না।",
                color = colors.textSub, style = Bl.type.small)
            // Label precedence: the busy text first, then the manual-payment wording when the
            // policy's paymentMethod is "manual", otherwise the bKash pay text.
            CleanCta(
                if (commerceState.value.busy)
                    "পেমেন্ট খুলছে…"
                else if (
                    pol?.optString("paymentMethod") == "manual"
                )
                    "পেমেন্টের তথ্য দেখো"
                else "bKash-এ পেমেন্ট করো",
                {
                    scope.launch {
                        // openCheckout runs with the sheet's context and the resolved kind. On
                        // failure, note gets the exception message if it is non-blank, else a
                        // fallback about missing panel setup. On success, note depends on whether
                        // the returned method is "manual".
                        runCatching {
                            CommerceGraph.openCheckout(
                                context,
                                kind
                            )
                        }
                            .onFailure {
                                note.value =
                                    it.message?.takeIf { it.isNotBlank() }
                                        ?: "panel-এ bKash manual বা production key সেট নেই।"
                            }
                            .onSuccess {
                                note.value =
                                    if (it.method == "manual")
                                        "পেমেন্টের তথ্য । নিচে এই bKash নম্বরে অর্থ পাঠাও৷"
                                    else "bKash খোলা হচ্ছে।"
                            }
                    }
                },
                Modifier.fillMaxWidth(),
                enabled =
                    !commerceState.value.busy &&
                            commerceState
                                .value
                                .checkoutReady &&
                            plan.optBoolean(
                                "enabled"
                            ) &&
                            (kind !=
                                    "pack" ||
                                    (consent
                                        .value &&
                                            commerceState
                                                .value
                                                .packReady)),
                icon = BlIcons.arrowRight
            )
            // Only one readiness hint is shown: checkout not ready takes precedence over the pack
            // still being prepared.
            if (!commerceState.value.checkoutReady)
                GreyLine(
                    "পেমেন্ট এখনো চালু হয়নি।"
                )
            else if (
                kind == "pack" && !commerceState.value.packReady
            )
                GreyLine(
                    "প্যাকের ভিডিওবুক প্রস্তুত হচ্ছে।"
                )
            // Any commerce error is shown below the readiness hint on the offer page too.
            commerceState.value.error?.let { GreyLine(it) }
            // Always offered at the bottom of the offer page, whatever kind is shown, as a way to
            // the wallet's full list of offers.
            TextButton(
                onClick = {
                    CommerceUi.page.value =
                        "wallet"
                },
                Modifier.heightIn(min = 44.dp)
            ) {
                Text(
                    "ওয়ালেটের সব অফার দেখো",
                    color = colors.textMain,
                    style = Bl.type.label
                )
            }
        }
    }
}
