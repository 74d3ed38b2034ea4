package com.ixdevia.student.spike.commerce

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixdevia.student.spike.app.ContentProtection
import com.ixdevia.student.spike.resources.DlRequest
import com.ixdevia.student.spike.resources.Media
import com.ixdevia.student.spike.resources.MediaPurpose
import com.ixdevia.student.spike.resources.Res
import com.ixdevia.student.spike.resources.ResKind
import com.ixdevia.student.spike.resources.ResourceClock
import com.ixdevia.student.spike.resources.ResourceDownloads
import com.ixdevia.student.spike.resources.ResourceGraph
import com.ixdevia.student.spike.resources.ResourceSet
import com.ixdevia.student.spike.resources.ResourceSetJson
import com.ixdevia.student.spike.resources.ResourceUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

object CommerceGraph {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val mutex = Mutex()
    private val purchaseMutex = Mutex()
    internal val flow = MutableStateFlow(CommerceState())
    val state: StateFlow<CommerceState> = flow.asStateFlow()
    val activeOrder = MutableStateFlow<JSONObject?>(null)
    @Volatile internal var registered = false
    @Volatile private var lastFresh = 0L
    internal var app: Context? = null
    internal var identity: JSONObject? = null
    internal var pins = JSONArray()
    @Volatile private var parsedPins: Map<String, ResourceSet> = emptyMap()
    @Volatile private var pinnedFiles: List<JSONObject> = emptyList()
    @Volatile internal var requestHeaders: Map<String, String> = emptyMap()

    /**
     * noBackupFilesDir is left out of Android auto backup, so the identity and grants are not
     * restored to another device.
     */
    private fun dir() = File(requireNotNull(app).noBackupFilesDir, "commerce").apply { mkdirs() }
    internal fun read(name: String): JSONObject? {
        val file = File(dir(), name)
        return if (file.exists()) JSONObject(String(ContentProtection.files(requireNotNull(app)).read(file))) else null
    }

    internal fun save(name: String, value: JSONObject) {
        ContentProtection.files(requireNotNull(app)).write(File(dir(), name), value.toString().toByteArray())
    }

    @Synchronized
    fun attach(context: Context) {
        // attach runs its body once; later calls return without reading files or refreshing.
        if (app != null) return
        app = context.applicationContext
        try {
            // Created once per install: id is a UUID without dashes (32 hex chars), and secret is
            // 32 random bytes as 64 hex chars. It is saved at once, so later starts reuse the same
            // pair.
            val saved = read("identity") ?: JSONObject()
                .put("id", UUID.randomUUID().toString().replace("-", ""))
                .put("secret", ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it.toInt() and 255) })
                .also { save("identity", it) }
            identity = saved
            requestHeaders = mapOf(
                "X-Boial-Install" to saved.getString("id"),
                "X-Boial-Key" to saved.getString("secret")
            )
            val snapshot = read("snapshot")
            pins = read("purchased-editions")?.optJSONArray("grants") ?: JSONArray()
            rebuildPins()
            flow.value = CommerceState(snapshot?.optJSONObject("policy"), snapshot?.optJSONObject("account"))
        } catch (error: Exception) {
            // On a read failure the state carries an error, but refresh still runs below.
            flow.value = CommerceState(error = "প্ল্যানের তথ্য আনা যায়নি। আবার চেষ্টা করো।")
        }
        refresh()
    }

    fun refresh() {
        if (app == null) return
        scope.launch { runCatching { refreshNow() } }
    }

    class CommerceError(val code: String) : IOException("COMMERCE_REQUEST_FAILED")

    suspend fun beforeAsk() {
        if (app == null) return
        /**
         * Refreshes when the install was never registered in this process or the last refresh is
         * over 60 s old.
         */
        if (!registered || System.currentTimeMillis() - lastFresh > 60_000) refreshNow()
    }

    suspend fun refreshNow() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!registered) api("/install", "POST", JSONObject().put("platform", "android"))
            // Stays false if /install throws, so the next refresh registers again.
            registered = true
            api("/policy", "GET").optJSONObject("manifest")?.let { CommerceStore.offers(it) }
            val account = api("/me", "GET")
            // Trial expiry is compared with the server's servedAt, not the device clock. A missing
            // or malformed timestamp throws here, so accept() is skipped and the stored state
            // stays as it was.
            val servedAt = Instant.parse(account.optString("servedAt")).toEpochMilli()
            val ready = account.optBoolean("trialActive") &&
                Instant.parse(account.getString("trialExpiresAt")).toEpochMilli() > servedAt
            val packReady = account.optJSONArray("grants")?.let { grants ->
                (0 until grants.length()).any {
                    val pack = grants.optJSONObject(it)?.optJSONObject("pack") ?: return@any false
                    pack.optJSONArray("sets")?.let { sets ->
                        (0 until sets.length()).any { index ->
                            CommerceStore.packFile(sets.optJSONObject(index), accept = true) != null
                        }
                    } == true
                }
            } == true
            val policy = CommerceStore.snapshot(account)
            accept(policy, account, ready, packReady)
            lastFresh = System.currentTimeMillis()
        }
    }

    internal fun accept(policy: JSONObject?, account: JSONObject, ready: Boolean, packReady: Boolean) {
        // Local grants go in first, then account grants. On the same orderId the account copy
        // replaces the local one but keeps its slot. Grants the account no longer lists are still
        // kept.
        val packs = LinkedHashMap<String, JSONObject>()
        objects(pins).forEach {
            if (it.optString("product") == "pack" && it.optJSONObject("pack")?.optString("license") == "purchased-edition-1") {
                packs[it.getString("orderId")] = it
            }
        }
        objects(account.optJSONArray("grants")).forEach {
            if (it.optString("product") == "pack" && it.optJSONObject("pack")?.optString("license") == "purchased-edition-1") {
                packs[it.getString("orderId")] = it
            }
        }
        pins = JSONArray(packs.values.toList())
        rebuildPins()
        val keep = JSONObject().put("grants", pins)
        save("purchased-editions", keep)
        val snapshot = JSONObject().put("policy", policy).put("account", account)
        save("snapshot", snapshot)
        // busy is carried over so an ongoing purchase keeps its spinner.
        flow.value = CommerceState(policy, account, ready, packReady, flow.value.busy)
        lastFresh = System.currentTimeMillis()
        val context = requireNotNull(app)
        ResourceGraph.refreshPins()
        (ResourceGraph.all().map { it.paperId } + pinnedSets().keys)
            .distinct().forEach { ResourceGraph.refresh(context, it, true) }
    }

    suspend fun buy(product: String, consent: Boolean): String? {
        // tryLock returns at once when a purchase is already in flight. That early null comes
        // before the try, so the finally block never unlocks a mutex this call does not hold.
        if (!purchaseMutex.tryLock()) return null
        flow.value = flow.value.copy(busy = true, error = null)
        return try {
            refreshNow()
            val policy = state.value.policy ?: throw IOException("COMMERCE_UNAVAILABLE")
            val body = JSONObject()
                .put("product", product)
                .put("requestId", UUID.randomUUID().toString().replace("-", ""))
                .put("expectedRevision", policy.getLong("revision"))
                .put("consent", consent)
            val order = api("/orders", "POST", body)
            val orderId = order.getString("id")
            // The order id is stored before the UI changes so checkPurchases can poll it after the
            // user comes back from checkout.
            val pending = read("pending") ?: JSONObject()
            pending.put(orderId, true)
            save("pending", pending)
            if (order.optString("method") == "manual") {
                activeOrder.value = order
                CommerceUi.page.value = "manual"
            }
            // Null means no usable checkout link, for example a manual order or a host that fails
            // checkoutUrl.
            order.optString("checkoutUrl").takeIf { it.isNotBlank() && checkoutUrl(it) }
        } catch (error: CommerceError) {
            flow.value = flow.value.copy(error = CommerceCopy.error(error.code))
            null
        } catch (error: Exception) {
            flow.value = flow.value.copy(error = "প্ল্যানের তথ্য আনা যায়নি। আবার চেষ্টা করো।")
            null
        } finally {
            flow.value = flow.value.copy(busy = false)
            purchaseMutex.unlock()
        }
    }

    /** What a started checkout opened: "manual" when the order waits for a manual payment. */
    class Checkout(val method: String)

    /**
     * Starts a purchase of [product] and opens its payment link. A manual order opens the manual
     * payment page instead; a failed purchase throws with the message it left in the state.
     */
    suspend fun openCheckout(context: Context, product: String): Checkout {
        // The pack's button is enabled only once its consent is ticked.
        val url = buy(product, consent = product == "pack")
        if (url == null) {
            if (CommerceUi.page.value == "manual") return Checkout("manual")
            throw IOException(state.value.error)
        }
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return Checkout("bkash")
    }

    fun resumeManual(order: JSONObject) { activeOrder.value = order; CommerceUi.open("manual") }

    suspend fun submitManual(transaction: String, last4: String) = withContext(Dispatchers.IO) {
        val order = activeOrder.value ?: return@withContext
        val body = JSONObject()
            .put("orderId", order.getString("id"))
            .put("transactionId", transaction)
            .put("payerLast4", last4)
        api("/orders/manual", "POST", body)
        activeOrder.value = null
        CommerceUi.page.value = "home"
        refreshNow()
    }

    fun checkPurchases(): Job = scope.launch {
        val context = app ?: return@launch
        runCatching {
            refreshNow()
            val pending = read("pending") ?: return@runCatching null
            // The scan stops at the first pending order that reaches a final status. Later orders
            // stay in the file for the next call. Final orders are removed from the file right
            // away, before any message is shown.
            pending.keys().asSequence().firstNotNullOfOrNull { id ->
                (1..6).firstNotNullOfOrNull {
                    val order = api("/orders/$id", "GET")
                    when (order.optString("state")) {
                        "paid", "failed", "cancelled", "expired" -> { pending.remove(id); save("pending", pending); order }
                        else -> { delay((2000L shl it).coerceAtMost(60000L)); null }
                    }
                }
            }
        }.getOrNull()?.also { order ->
            val code = if (order.optString("state") == "paid") "bildok" else "bilerr"
            CommerceCopy.message(context, code)
            // A mapped failureCode takes precedence over the generic paid or failed code.
            afterAsk(CommerceCopy.code(order.optString("failureCode")) ?: code)
        }
    }

    fun afterAsk(code: String? = null) {
        if (code == "AI_CREDITS_REQUIRED") CommerceUi.open("ai")
        refresh()
    }

    fun trial(): Boolean {
        val account = state.value.account ?: return false
        return account.optBoolean("trialActive") &&
            runCatching { Instant.parse(account.getString("trialExpiresAt")).toEpochMilli() > now() }.getOrDefault(false)
    }

    private fun now(): Long =
        app?.let(ResourceClock::now) ?: System.currentTimeMillis()

    fun owns(resource: String, version: Int? = null): Boolean =
        pinnedSets().values.any {
            it.resources.any { item -> item.id == resource && (version == null || item.version == version) }
        }

    fun allowed(resource: String, version: Int? = null): Boolean {
        if (owns(resource, version)) return true
        val policy = state.value.policy ?: return false
        val mode = policy.optJSONObject("contentModes")
            ?.optString(resource)
            ?.takeIf(String::isNotBlank)
            ?: policy.optString("defaultContentMode")
        // A non-blank per-resource mode overrides the default. Only "free", or "trial" during an
        // active trial, grants access.
        return mode == "free" || (mode == "trial" && trial())
    }

    fun guard(resource: Res): Boolean {
        val required = listOf(ResKind.VIDEO, ResKind.ANIMATION, ResKind.SIMULATION)
            .contains(resource.kind) || resource.commerceLocked
        // On denial the resource view closes and the pack page opens.
        if (!required || allowed(resource.id, resource.version)) return true
        ResourceUi.close(); CommerceUi.open("pack")
        return false
    }

    private fun pinnedSets(): Map<String, ResourceSet> = parsedPins

    private fun rebuildPins() {
        val paperRights = LinkedHashMap<String, ResourceSet>()
        objects(pins).forEach { grant ->
            objects(grant.optJSONObject("pack")?.optJSONArray("sets")).forEach { item ->
                val set = ResourceSetJson.parse(item.toString().toByteArray()) ?: return@forEach
                // Only sets whose rights are all offline and without an expiry are kept.
                val lapsed = set.rights.values.any { !it.offline || it.validUntil != null }
                if (lapsed) return@forEach
                val previous = paperRights[set.paperId]
                // When several grants cover one paper, rights are merged with the later set
                // winning on key clashes. The later set's resources also replace earlier ones with
                // the same id.
                val combined = previous?.let {
                    set.copy(
                        rights = it.rights + set.rights,
                        resources = (set.resources + it.resources.filterNot { old ->
                            set.resources.any { item -> item.id == old.id }
                        })
                    )
                } ?: set
                paperRights[set.paperId] = combined
            }
        }
        parsedPins = paperRights
        pinnedFiles = objects(pins).flatMap {
            objects(it.optJSONObject("pack")?.optJSONArray("files"))
        }.distinctBy { it.optString("sha256") }
    }

    fun augment(paper: String, current: ResourceSet?): ResourceSet? {
        val purchased = pinnedSets()[paper] ?: return current
        // A current set with setVersion 0 counts as absent, so the purchased set is returned
        // whole.
        if (current == null || current.setVersion == 0) return purchased
        val paperIds = purchased.resources.map { it.id }.toSet()
        // Purchased rights override current ones on key clashes, and purchased resources replace
        // current resources with the same id.
        return current.copy(
            rights = current.rights + purchased.rights,
            resources = current.resources.filterNot { it.id in paperIds } + purchased.resources
        )
    }

    fun retain(sha: String) = ownedFiles().any { it.optString("sha256") == sha }
    fun ownedResources(): List<Pair<String, Res>> =
        pinnedSets().values.flatMap { set -> set.resources.map { set.paperId to it } }
    fun ownedFiles(): List<JSONObject> = pinnedFiles

    fun hasPack(): Boolean = pins.length() > 0

    fun ownsCurrentPack(): Boolean =
        objects(pins).any {
            it.optJSONObject("pack")?.optString("edition") ==
                state.value.policy?.optString("edition")
        }

    fun downloaded(): Boolean = app?.let { context ->
        hasPack() && ownedFiles().all { Media.attach(context).has(it.optString("sha256")) }
    } ?: false

    fun downloadPack() {
        val context = app ?: return
        ResourceDownloads.attach(context)
        ownedFiles().forEach { file ->
            val sha = file.optString("sha256")
            val bytes = file.optLong("bytes")
            val purpose = MediaPurpose.of(file.optString("purpose")) ?: return@forEach
            // Entries with an unknown purpose, a malformed hash or a non-positive size are not
            // queued.
            if (!ResourceSetJson.SHA.matches(sha) || bytes <= 0) return@forEach
            ResourceDownloads.enqueue(DlRequest(
                sha, bytes, purpose,
                file.getString("paperId"), file.getString("resourceId"), null
            ))
        }
        pinnedSets().keys.forEach { ResourceGraph.refresh(context, it, true) }
    }

    fun headers(): Map<String, String> = requestHeaders

    suspend fun deviceHeaders(): Map<String, String> = withContext(Dispatchers.IO) {
        // Header entries with blank names are dropped.
        requestHeaders.filterKeys { it.isNotBlank() }
    }

    suspend fun export(uri: Uri) = withContext(Dispatchers.IO) {
        val result = api("/me/export", "POST", JSONObject())
        val context = app ?: return@withContext
        val bytes = result.toString(2).encodeToByteArray()
        context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        CommerceCopy.message(context, "exp")
    }

    internal suspend fun api(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val context = app ?: error("Commerce unavailable")
            val result = DeviceAttest(context.applicationContext, headers()).request(
                path, method, body, System.currentTimeMillis()
            )
            // A revision mismatch is tolerated, and its body, or an empty object, is returned. An
            // unknown error code becomes a generic CommerceError. A failure without a code becomes
            // an IOException carrying result.code.
            when (CommerceCopy.code(result.error)) {
                "COMMERCE_REVISION_MISMATCH" -> Unit
                "COMMERCE_UNAVAILABLE" -> throw CommerceError("COMMERCE_UNAVAILABLE")
                null -> Unit
                else -> throw CommerceError("COMMERCE_REQUEST_FAILED")
            }
            if (!result.ok && CommerceCopy.code(result.error) != "COMMERCE_REVISION_MISMATCH") {
                throw IOException(result.code)
            }
            result.body ?: JSONObject()
        }

    /**
     * Only https with no user info and one of the fixed hosts passes. A parse error or a missing
     * host gives false.
     */
    private fun checkoutUrl(value: String): Boolean = runCatching {
        val url = URI(value)
        url.scheme == "https" && url.userInfo == null &&
            (url.host == "payment.bkash.com" ||
                url.host.endsWith(".pay.bka.sh") ||
                url.host.endsWith(".sandbox.bka.sh"))
    }.getOrDefault(false)

    internal fun objects(value: JSONArray?): List<JSONObject> =
        value?.let { array ->
            (0 until array.length()).mapNotNull(array::optJSONObject)
        }.orEmpty()
}
