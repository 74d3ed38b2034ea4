/*
 * Drives a full-screen commerce dialog from one shared page value. Any code can open it on a named
 * page or close it, and opening also refreshes the commerce data. CommerceHost watches that page
 * together with CommerceGraph's state and active order. It draws the wallet as the base layer and
 * lays a sheet over it for every other page. Buttons call into CommerceGraph, with blocking calls
 * moved onto the IO dispatcher and their outcomes shown as short notes. Each time the screen
 * resumes, it refreshes and checks purchases again. The small helpers at the end format prices and
 * counts in Bengali digits.
 */
package com.ixdevia.student.spike.commerce

import kotlinx.coroutines.flow.MutableStateFlow
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixdevia.student.spike.feedback.FeedbackContext
import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.resources.Media
import com.ixdevia.student.spike.resources.ResSheet
import com.ixdevia.student.spike.resources.ResourceDownloads
import com.ixdevia.student.spike.resources.ResourceUi
import com.ixdevia.student.spike.ui.BoialHeader
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.sheet.SheetSystemBars
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** UI open/close signal for the commerce surface. */
object CommerceUi {
    /**
     * Null means the dialog is closed. Otherwise it holds the page key, such as "wallet", "pack",
     * "ai", "download", "policy", "recovery", "manual" or "topup", which CommerceHost matches by
     * string.
     */
    val page = MutableStateFlow<String?>(null)
    /**
     * Setting the page before refreshing lets the dialog appear at once, while the policy and
     * account data load behind it.
     */
    fun open(at: String = "wallet") { page.value = at; CommerceGraph.refresh() }
    fun close() { page.value = null }
}

/**
 * Each flow is kept both as a State object and as a delegated value, because the raw State holders
 * are passed on to CommerceHostSheet so that it reads and writes the same values.
 */
@Composable fun CommerceHost(){val pageState=CommerceUi.page.collectAsState();val page by pageState;val commerceState=CommerceGraph.state.collectAsState();val state by commerceState;val activeOrderState=CommerceGraph.activeOrder.collectAsState();val activeOrder by activeOrderState;val scope=rememberCoroutineScope();val context=LocalContext.current;val keyboard=LocalSoftwareKeyboardController.current;val focus=LocalFocusManager.current;val owner=LocalLifecycleOwner.current
 // Returning from the bKash app or a browser resumes this owner, so the refresh and purchase check
 // pick up a payment made outside. The observer is removed on dispose, so changing the owner never
 // leaves two observers registered.
 DisposableEffect(owner){val observer=LifecycleEventObserver{_,event->if(event==Lifecycle.Event.ON_RESUME){CommerceGraph.refresh();CommerceGraph.checkPurchases()}};owner.lifecycle.addObserver(observer);onDispose{owner.lifecycle.removeObserver(observer)}}
 // Runs again whenever the page key changes. Moving to any open page hides the soft keyboard and
 // drops focus left over from the screen underneath.
 LaunchedEffect(page){if(page!=null){keyboard?.hide();focus.clearFocus()}}
 // When the page is null, the early return leaves the remembered state below out of composition,
 // so reopening starts fresh. The transaction, last-4 and edit flags are keyed by the active order
 // id, so switching orders reloads them. The "null" check drops the literal text that optString
 // gives for a JSON null.
 if(page==null)return;val policyFromState=rememberSaveable{mutableStateOf("pack")};var policyFrom by policyFromState;val consentState=rememberSaveable{mutableStateOf(false)};var consent by consentState;val noteState=remember{mutableStateOf<String?>(null)};var note by noteState;val transactionState=rememberSaveable(activeOrder?.optString("id")){mutableStateOf(activeOrder?.optString("claimedTransaction")?.takeIf{it!="null"}.orEmpty())};var transaction by transactionState;val last4State=rememberSaveable(activeOrder?.optString("id")){mutableStateOf(activeOrder?.optString("payerLast4")?.takeIf{it!="null"}.orEmpty())};var last4 by last4State;val editClaimState=rememberSaveable(activeOrder?.optString("id")){mutableStateOf(false)};var editClaim by editClaimState
 // Fetches the checkout URL off the main thread and opens it in the bKash app or browser.
 fun pay(product:String){scope.launch{val url=runCatching{withContext(Dispatchers.IO){CommerceGraph.buy(product,consent)}}.getOrNull()
  // If buy throws or returns null, nothing is launched and no note is set here. Only a failure to
  // start the VIEW activity, for example when no app handles the URL, produces the retry note.
  if(url!=null)runCatching{context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))}.onFailure{note="bKash খুলতে পারিনি। আবার চেষ্টা করো।"}}}
 // A null uri means the user cancelled the save dialog, so no export runs. Otherwise the zip is
 // written on the IO dispatcher and the note reports success or failure.
 val export=rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")){uri->if(uri!=null)scope.launch{runCatching{withContext(Dispatchers.IO){CommerceGraph.exportPack(uri)}}.onSuccess{note="ওয়ালেট সেভ হয়েছে"}.onFailure{note="ওয়ালেট সেভ হয়নি"}}}
 // The manual payment and top-up pages are drawn by CommerceHostSheet; the others below.
 // With decorFitsSystemWindows=false the dialog draws edge to edge, so navigationBarsPadding keeps
 // the content above the navigation bar.
 val c=Bl.colors;Dialog(onDismissRequest=CommerceUi::close,properties=DialogProperties(usePlatformDefaultWidth=false,decorFitsSystemWindows=false)){SheetSystemBars(c.dark);Column(Modifier.fillMaxSize().background(c.canvas).navigationBarsPadding().testTag("commerce-wallet")){BoialHeader(context=FeedbackContext(label="প্ল্যান ও পেমেন্ট")){};Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(18.dp),verticalArrangement=Arrangement.spacedBy(16.dp)){Text("প্ল্যান ও ব্যালেন্স",color=c.textMain,style=Bl.type.title);Text("শুধু যেটি দরকার, সেটিই নাও",color=c.textSub,style=Bl.type.small);val p=state.policy
  // The pack card shows the offer from the newest grant whose pack edition matches the current
  // policy edition, and falls back to the policy's own pack. Its button clears consent and goes to
  // "download" when the pack is owned, or to "pack" otherwise. The quota adds plan and top-up
  // credits, with 0 for anything missing: 40 plus 10 is shown as ৫০.
  if(p!=null){val grants=CommerceGraph.objects(state.account?.optJSONArray("grants"));val grant=grants.lastOrNull{it.optString("product")=="pack"&&it.optJSONObject("pack")?.optString("edition")==p.optString("edition")};PlanCard("Physics প্যাক",grant?.optJSONObject("offer")?:p.getJSONObject("pack"),"এককালীন",if(CommerceGraph.ownsCurrentPack())"কেনা আছে" else "নবম–দশম শ্রেণি","প্যাকের ভিডিওগুলো ডাউনলোড করে নেট ছা\u09dcাই দেখো।",if(CommerceGraph.ownsCurrentPack())"তোমার ভিডিওবুক" else "প্যাকের বিস্তারিত দেখো",{consent=false;CommerceUi.page.value=if(CommerceGraph.ownsCurrentPack())"download" else "pack"}){PolicyLink{policyFrom="pack";CommerceUi.page.value="policy"}};val a=state.account;val quota=(a?.optInt("planCredits")?:0)+(a?.optInt("topupCredits")?:0);val ai=p.getJSONObject("ai");PlanCard("AI Tutor",ai,"${bn(p.getJSONObject("ai").optInt("periodDays"))} দিন","${bn(quota)} AI credits","${bn(p.getJSONObject("ai").optInt("credits"))}টি AI উত্তর · ভিডিওবুক কেনা লাগবে না","AI প্ল্যান দেখো",{CommerceUi.page.value="ai"}){PolicyLink{policyFrom="ai";CommerceUi.page.value="policy"}}
   // Only the first five orders are listed. Products other than "pack" and "ai" are labelled as
   // recharges, and states other than paid or cancelled read as pending verification. Manual
   // orders still awaiting payment or review get a resume button. If no policy has loaded, the
   // error or a loading line appears with a retry. A local note takes precedence over the state
   // error.
   Text(if(CommerceGraph.trial())"আজ ${bn(a?.optInt("freeRemaining")?:0)}টি ফ্রি AI প্রশ্ন বাকি" else "ফ্রি AI trial শেষ",color=c.textMain,style=Bl.type.label);Text("ভিডিওবুক কেনা আর AI প্ল্যানের হিসাব আলাদা।",color=c.textSub,style=Bl.type.small);val orders=CommerceGraph.objects(a?.optJSONArray("orders"));if(orders.isNotEmpty()){Text("কেনাকাটার হিসাব",color=c.textMain,style=Bl.type.label);orders.take(5).forEach{o->Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){Text(when(o.optString("product")){"pack"->"Physics প্যাক";"ai"->"AI Tutor";else->"AI রিচার্জ"},color=c.textMain);Text(when(o.optString("state")){"paid"->"কেনা হ\u09dfেছে";"cancelled"->"বাতিল";else->"যাচাই বাকি"},color=c.textSub)};if(o.optString("method")=="manual"&&o.optString("state")in listOf("awaiting-payment","awaiting-review"))TextButton(onClick={CommerceGraph.resumeManual(o)}){Text("নগদ পেমেন্ট ও ইমেইল খোলো",color=c.emeraldInk)}};TextButton(onClick={CommerceGraph.checkPurchases()},modifier=Modifier.heightIn(min=44.dp)){Text("Play কেনা আবার যাচাই করি",color=c.emeraldInk)}}}else{GreyLine(state.error?:"প্ল্যানের তথ্য আসছে…");CleanCta("আবার চেষ্টা করো",CommerceGraph::refresh,Modifier,true)};(note?:state.error)?.let{GreyLine(it,testTag="commerce-notice")}}};if(page!="wallet")BlSheet({CommerceUi.page.value=if(page=="policy")policyFrom else "wallet"},"commerce-sheet"){if(page=="manual"||page=="topup")with(CommerceHostSheet(c,editClaimState,context,transactionState,last4State,scope,policyFromState,export,consentState,pageState,activeOrderState,commerceState,noteState)){invoke()}else Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(18.dp),verticalArrangement=Arrangement.spacedBy(16.dp)){
 // The pack price uses the nested offer when present, otherwise the pack object itself. The
 // consent checkbox value is passed straight to buy, and the buy button receives the negation of
 // ownsCurrentPack().
 Text(when(page){"pack"->"Physics প্যাক";"ai"->"AI Tutor";"download"->"ব্যবহার করো";"policy"->"শর্ত ও সীমা";else->"প্ল্যান ও ব্যালেন্স"},color=c.textMain,style=Bl.type.title);when(page){"pack"->{val o=state.policy?.optJSONObject("pack")?:JSONObject();val off=o.optJSONObject("offer")?:o;Text("শুধু ৯ম ও ১০ম Physics ভিডিওবুক · ${price(off)} একবার কেনার পর",color=c.textMain,style=Bl.type.small);Row(Modifier.testTag("commerce-agree"),verticalAlignment=Alignment.CenterVertically){Checkbox(consent,{consent=it});Text("ক্রয়ের শর্ত ও Offline ঘোষণা",color=c.textMain)};CleanCta(if(CommerceGraph.ownsCurrentPack())"এই ডিভাইসে আছে" else "ক্রয় করো",{pay("pack")},Modifier.fillMaxWidth().testTag("commerce-action"),false,true,!CommerceGraph.ownsCurrentPack());PolicyLink{policyFrom="pack";CommerceUi.page.value="policy"}}
 "ai"->{val ai=state.policy?.optJSONObject("ai")?:JSONObject();Text("Physics AI Tutor · মাসিক execution quota",color=c.textMain,style=Bl.type.label);Text("বইয়ের উত্তর স্ক্রিনে থাকবে। Gemini ও ElevenLabs শিক্ষার্থীর নামে ব্যবহার হবে না।",color=c.textSub,style=Bl.type.small);CleanCta("AI Tutor ${price(ai)}",{pay("ai")},Modifier.fillMaxWidth().testTag("commerce-action"),false,true,false);PolicyLink{policyFrom="ai";CommerceUi.page.value="policy"}}
 "download"->DownloadedPack({export.launch("ixdevia-offline-curriculum.zip")},CommerceUi::close)
 "recovery"->{
  // Copying the delegated activeOrder into a local value lets the null check below smart-cast it.
  val latestOrder=activeOrder
  // With no active order left, the restart button reopens the dialog on the pack page through
  // CommerceUi.open, which also refreshes. Otherwise the order id and its pack price are shown.
  if(latestOrder==null){GreyLine("এই orderটি আর খুঁজে পাওয়া যাচ্ছে না।");CleanCta("নতুন করে শুরু করো",{CommerceUi.open("pack")})}else{val pack=latestOrder.optJSONObject("pack")?:JSONObject();receipt("অর্ডার",latestOrder.optString("id"));receipt("দাম",price(pack.optJSONObject("offer")?:pack))
   OutlinedTextField(transaction,{transaction=it},Modifier.fillMaxWidth().testTag("commerce-transaction"),label={Text("bKash reference")})
   // The editable field appears while editing or whenever the stored value is not exactly four
   // characters. Input keeps only digits, capped at four, so typing "12a345" yields "1234".
   if(editClaim||last4.length!=4)OutlinedTextField(last4,{last4=it.filter(Char::isDigit).take(4)},Modifier.fillMaxWidth().testTag("payer-last4-recovery"),label={Text("শেষ ৪ ডিজিট")}) else{receipt("শেষ ৪ ডিজিট",last4);TextButton({editClaim=true},Modifier.heightIn(min=44.dp).testTag("payer-edit")){Text("শেষ ৪ ডিজিট সঠিক করো",color=c.emeraldInk)}}
   // The submit button receives true only when a reference is entered and the last four digits are
   // complete. On success it leaves edit mode and refreshes. On failure, commerceError turns the
   // exception message into the note.
   val currentState=latestOrder.optString("state");if(latestOrder.optString("method")=="manual"&&currentState in listOf("awaiting-payment","awaiting-review")){CleanCta("বিকাশ নম্বর ও email খোলো",{CommerceGraph.resumeManual(latestOrder)});CleanCta("বিকাশ Send Money সম্পন্ন করেছি",{scope.launch{runCatching{withContext(Dispatchers.IO){CommerceGraph.submitManualClaim(transaction,last4)}}.onSuccess{editClaim=false;CommerceGraph.refresh()}.onFailure{note=commerceError(it.message)}}},Modifier.fillMaxWidth().testTag("commerce-action"),false,true,transaction.isNotEmpty()&&last4.length==4)}
   // Any state outside the four known ones falls back to the cancelled-order wording.
   Text(when(currentState){"awaiting-review"->"পেমেন্টটি যাচাই করা হচ্ছে";"awaiting-payment"->"পেমেন্ট এখনো নিশ্চিত হয়নি";"paid"->"কেনা নিশ্চিত হয়েছে";"cancelled"->"অর্ডার বাতিল হয়েছে";else->"বাতিল অর্ডার"},color=c.textMain,style=Bl.type.label)}}
 else->PolicyContent()}}}}
}
/**
 * Lays out one plan as a rounded bordered card: a title and badge row, a headline, the price with
 * its cycle, a full-width button, and finally the caller's content slot, where the policy link
 * goes.
 */
@Composable private fun PlanCard(title:String,offer:JSONObject,cycle:String,badge:String,headline:String,cta:String,onPlan:()->Unit,content:@Composable ()->Unit){val c=Bl.colors;Column(Modifier.fillMaxWidth().background(c.card,RoundedCornerShape(14.dp)).border(1.dp,c.cardBorder,RoundedCornerShape(14.dp)).padding(16.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){
 Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){Text(title,color=c.textMain,style=Bl.type.label);Text(badge,color=c.textSub,style=Bl.type.small)}
 Text(headline,color=c.textMain,style=Bl.type.small.copy(lineHeight=25.sp))
 Text("${price(offer)} · $cycle",color=c.textMain,style=Bl.type.title);CleanCta(cta,onPlan,Modifier.fillMaxWidth(),false,true);content()}}
/**
 * The 44 dp minimum height keeps the small underlined link large enough to tap.
 */
@Composable internal fun PolicyLink(onClick:()->Unit){val c=Bl.colors;TextButton(onClick=onClick,modifier=Modifier.heightIn(min=44.dp).testTag("commerce-policy-link")){Icon(BlIcons.info,null,Modifier.size(16.dp),tint=c.textSub);Spacer(Modifier.width(6.dp));Text("শর্ত প্রযোজ্য",color=c.textSub,style=Bl.type.small.copy(textDecoration=TextDecoration.Underline))}}
/**
 * The onKeep callback triggers the zip export, and onPlay closes the commerce dialog so that the
 * player sheet opened afterwards can be seen.
 */
@Composable internal fun DownloadedPack(onKeep:()->Unit,onPlay:()->Unit){val c=Bl.colors;val context=LocalContext.current
 // Recomputes the downloaded flag whenever media entries or download states change.
 val entries by remember{Media.attach(context).entries}.collectAsState();val states by ResourceDownloads.states.collectAsState();val downloaded=remember(entries,states){CommerceGraph.downloaded()}
 // Both the label and the argument given to the download button come from the same downloaded
 // flag.
 CleanCta(if(downloaded)"ভিডিওবুক ডাউনলোড করা আছে" else "ভিডিওবুক ডাউনলোড করো",CommerceGraph::downloadPack,Modifier.fillMaxWidth(),false,true,!downloaded,BlIcons.download)
 // Each owned resource opens the player sheet tagged "pack", and then onPlay dismisses the
 // commerce dialog.
 CommerceGraph.ownedResources().forEach{(owner,item)->TextButton({ResourceUi.show(ResSheet.Player(owner,item.id,"pack"));onPlay()},modifier=Modifier.fillMaxWidth().heightIn(min=44.dp)){Icon(BlIcons.play,null,Modifier.size(16.dp));Spacer(Modifier.width(8.dp));Text(item.title,color=c.textMain)}}
 // The save button receives downloaded where the download button received its negation, so exactly
 // one of the two takes that value.
 CleanCta("প্যাক নিজের কাছে সেভ রাখো",onKeep,Modifier.fillMaxWidth(),true,true,downloaded,BlIcons.download)
}
/**
 * Draws nothing until an account has loaded. It shows the free questions left today while any
 * remain, and otherwise the summed credits: with 0 free, 3 plan and 2 top-up credits it reads ৫
 * credits. Its button opens the dialog straight on the AI page.
 */
@Composable fun CommerceAiQuota(){val state by CommerceGraph.state.collectAsState();val account=state.account?:return;val free=account.optInt("freeRemaining");val credits=account.optInt("planCredits")+account.optInt("topupCredits");val c=Bl.colors
 Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){Text(if(free>0)"আজ ${bn(free)}টি ফ্রি বাকি" else "AI credits · ${bn(credits)}",color=c.textSub,style=Bl.type.small);TextButton(onClick={CommerceUi.open("ai")},modifier=Modifier.heightIn(min=44.dp)){Text("AI প্ল্যান",color=c.emeraldInk,style=Bl.type.small)}}}
/**
 * Draws a label on the left and its value on the right across the full width, as used for the
 * recovery page's order details.
 */
@Composable private fun receipt(label:String,value:String)=Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween){Text(label,color=Bl.colors.textMain);Text(value,color=Bl.colors.textSub)}
/**
 * Static policy text for the "policy" page and any unrecognised page key, with the internet
 * wording pulled into one value used twice.
 */
@Composable
private fun PolicyContent(){val internetLabel="ইন্টারনেট"
 val c=Bl.colors;Column(verticalArrangement=Arrangement.spacedBy(12.dp)){Text("ভিডিওবুক একবার কেনার পর, পড়াশোনা $internetLabel ছাড়া।",color=c.textMain);Text("শর্ত ও Offline ঘোষণা সমাবেশে দেখাবে।",color=c.textMain);Text("bKash রেফারেন্স ভুল হলে মুছে ফেলার অনুরোধ কাজ করবে না।",color=c.textMain);Text("বইয়ের অংশ ছাড়াই অচেনা উত্তর বা $internetLabel ছাড়া চ্যাট এবং ভয়েস বন্ধ থাকবে।",color=c.textMain);Text("রিপোর্ট পেতে bKash reference দাও",modifier=Modifier.testTag("commerce-report-help"),color=c.textMain)}}
/**
 * Converts an integer to its decimal string and passes it through bnDigits, so every count and
 * price on these screens uses the same digit form.
 */
internal fun bn(n:Int)=bnDigits(n.toString())
/**
 * Missing fields count as 0, and the discount is subtracted from the list price: a list price of
 * 500 with a discount of 100 gives ৳ followed by bn(400).
 */
internal fun price(o:JSONObject)="৳"+bn(o.optInt("listPriceBdt")-o.optInt("discountBdt"))
/**
 * The substrings are tested in order, so a message containing both "exists" and "quota" gets the
 * duplicate-reference text. A null message is treated as empty and gets the generic wording.
 */
private fun commerceError(m:String?)=when{"exists" in m.orEmpty()->"এই রেফারেন্স নম্বরটি আগেই জমা হয়েছে। নতুন অর্ডার খুলবে না।";"quota" in m.orEmpty()->"বর্তমান অর্ডার আর বদলানো যাবে না।";"receipt" in m.orEmpty()->"ফাইল খুব বড় বা সঠিক ছবি নয়।";else->"এখন অর্ডার যাচাই করা গেল না।"}
