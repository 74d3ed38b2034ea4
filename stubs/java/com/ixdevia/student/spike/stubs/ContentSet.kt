// Stand-in, not app code: the local server's view of the content set in stubs/content. It reads the
// paper release (release.json and the files it lists), the learn index, the config release and the
// cover (stubs/media/cover.png), computes every pin the app checks (file sha256 and size, the learn index's product pins and
// `li1:` id, the config's part pins and `cr1:` id, part hashes) and builds the `student-catalogue-2`
// that offers them. It also keeps the book's lines as text: the server's own copy of the book.
package com.ixdevia.student.spike.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ContentSet private constructor(val root: File, private val mediaDir: File) {
    lateinit var releaseId: String; private set
    lateinit var channel: String; private set
    lateinit var subjectId: String; private set
    lateinit var paperId: String; private set
    lateinit var catalogue: ByteArray; private set
    lateinit var indexId: String; private set
    lateinit var configId: String; private set

    /** Book ids of the release, in book-1 order. */
    val bookIds = ArrayList<String>()

    /** The book's text by line: "pageId#lineKey" to the line's words. */
    val lines = LinkedHashMap<String, String>()

    /** bookChapterId to the page ids its book-chapter part holds, and to its book id. */
    val chapterPages = LinkedHashMap<String, MutableSet<String>>()
    val chapterBook = HashMap<String, String>()

    /** Topic ids of the topic map, in order, and each node's level. */
    val topics = LinkedHashMap<String, String>()

    private lateinit var releaseDir: File
    private lateinit var release: JSONObject
    private lateinit var releaseBytes: ByteArray
    private lateinit var indexBytes: ByteArray
    private lateinit var configDir: File
    private lateinit var configBytes: ByteArray
    private var cover: Triple<ByteArray, String, String>? = null

    fun releaseManifest(rid: String): ByteArray? = releaseBytes.takeIf { rid == releaseId }

    /** A file the release lists; nothing else in the directory is served. */
    fun releaseFile(rid: String, path: String): ByteArray? {
        if (rid != releaseId || entries().none { it.optString("path") == path }) return null
        return File(releaseDir, path).takeIf { it.isFile }?.readBytes()
    }

    /** The release has no student overlay. */
    fun studentFile(rid: String, path: String): ByteArray? = null

    fun index(id: String): ByteArray? = indexBytes.takeIf { id == indexId }

    fun configManifest(id: String): ByteArray? = configBytes.takeIf { id == configId }

    fun configFile(id: String, path: String): ByteArray? {
        if (id != configId) return null
        val listed = objects(JSONObject(String(configBytes, Charsets.UTF_8)).optJSONArray("contains"))
        if (listed.none { it.optString("path") == path }) return null
        return File(configDir, path).takeIf { it.isFile }?.readBytes()
    }

    /** Cover bytes and media type, by the sha256 the catalogue pins. */
    fun cover(sha256: String): Pair<ByteArray, String>? = cover?.takeIf { it.second == sha256 }?.let { it.first to it.third }

    /** The text of one line of the book, or null when the book has no such line. */
    fun line(pageId: String, lineKey: String): String? = lines["$pageId#$lineKey"]

    private fun entries(): List<JSONObject> = objects(release.optJSONArray("contains"))

    private fun doc(entry: JSONObject): JSONObject? =
        File(releaseDir, entry.optString("path")).takeIf { it.isFile }?.let { JSONObject(it.readText()) }

    private fun core(product: String): JSONObject? =
        entries().firstOrNull { it.optString("part") == "paper-core" && it.optString("product") == product }?.let { doc(it) }

    // ---- reading and sealing -----------------------------------------------------------------

    private fun load() {
        val files = root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.toList()
        val releaseFile = files.firstOrNull { it.name == "release.json" } ?: error("no release.json under $root")
        releaseDir = releaseFile.parentFile
        sealRelease(releaseFile.readBytes())
        val indexFile = files.firstOrNull { f ->
            f.name.endsWith(".json") && runCatching { JSONObject(f.readText()).optString("schemaVersion") }.getOrNull() == "learn-index-1"
        } ?: error("no learn index under $root")
        sealIndex(indexFile.readBytes())
        val configFile = files.firstOrNull { it.name == "config-release.json" } ?: error("no config-release.json under $root")
        configDir = configFile.parentFile
        sealConfig(configFile.readBytes())
        mediaDir.listFiles().orEmpty().firstOrNull { it.nameWithoutExtension == "cover" && it.extension in COVER_TYPES }?.let {
            val bytes = it.readBytes()
            cover = Triple(bytes, Digest.sha256(bytes), COVER_TYPES.getValue(it.extension))
        }
        readBook()
        catalogue = buildCatalogue().toString(2).toByteArray(Charsets.UTF_8)
    }

    /** Pins every listed file by its sha256 and size. A release whose pins already hold is served byte for byte. */
    private fun sealRelease(original: ByteArray) {
        release = JSONObject(String(original, Charsets.UTF_8))
        var changed = false
        for (e in entries()) {
            val f = File(releaseDir, e.optString("path")).takeIf { it.isFile } ?: continue
            val bytes = f.readBytes()
            val sha = Digest.sha256(bytes)
            if (e.optString("sha256") != sha || e.optLong("size", -1) != bytes.size.toLong()) {
                e.put("sha256", sha).put("size", bytes.size.toLong())
                changed = true
            }
        }
        releaseBytes = if (changed) Digest.canonical(release) else original
        releaseId = release.getString("releaseId")
        channel = release.getString("channel")
    }

    /** Pins the index to this release's paper-core products and recomputes its `li1:` self-hash. */
    private fun sealIndex(original: ByteArray) {
        val index = JSONObject(String(original, Charsets.UTF_8))
        val before = index.optString("indexId")
        val paper = index.optJSONObject("builtFrom")?.optJSONObject("paper")
        var changed = false
        if (paper != null) {
            if (paper.optString("releaseId") != releaseId) { paper.put("releaseId", releaseId); changed = true }
            for (pin in objects(paper.optJSONArray("products"))) {
                val entry = entries().firstOrNull {
                    it.optString("part") == "paper-core" && it.optString("product") == pin.optString("product")
                } ?: continue
                if (pin.optString("sha256") != entry.optString("sha256")) { pin.put("sha256", entry.optString("sha256")); changed = true }
            }
        }
        index.remove("indexId")
        indexId = "li1:" + Digest.hashOf(index)
        index.put("indexId", indexId)
        indexBytes = if (changed || before != indexId) Digest.canonical(index) else original
    }

    /** Pins every config part file and recomputes the `cr1:` self-hash. */
    private fun sealConfig(original: ByteArray) {
        val config = JSONObject(String(original, Charsets.UTF_8))
        val before = config.optString("configReleaseId")
        var changed = false
        for (c in objects(config.optJSONArray("contains"))) {
            val f = File(configDir, c.optString("path")).takeIf { it.isFile } ?: continue
            val sha = Digest.sha256(f.readBytes())
            if (c.optString("sha256") != sha) { c.put("sha256", sha); changed = true }
        }
        config.remove("configReleaseId")
        configId = "cr1:" + Digest.hashOf(config)
        config.put("configReleaseId", configId)
        configBytes = if (changed || before != configId) Digest.canonical(config) else original
    }

    /** Reads the topic map, the books and every line of the book parts into plain text. */
    private fun readBook() {
        val topicMap = core("topic-map-1") ?: JSONObject()
        val scope = entries().firstOrNull { it.optString("part") == "paper-core" }?.optJSONObject("scope")
        subjectId = id(topicMap.optJSONObject("subject"), "subjectId") ?: topicMap.optString("subjectId").ifEmpty { null }
            ?: scope?.optString("subjectId").orEmpty()
        paperId = id(topicMap.optJSONObject("paper"), "paperId") ?: topicMap.optString("paperId").ifEmpty { null }
            ?: scope?.optString("paperId").orEmpty()
        objects(topicMap.optJSONArray("nodes")).forEach { topics[it.optString("topicId")] = it.optString("level") }
        objects((core("book-1") ?: JSONObject()).optJSONArray("books")).forEach { bookIds.add(it.optString("bookId")) }
        for (e in entries()) {
            val part = e.optString("part")
            if (part != "book-chapter" && part != "paper-lines" && part != "concept-lines") continue
            // A chapter's assets (its page scans) are images, not documents.
            if (e.optString("product") == "asset") continue
            val d = doc(e) ?: continue
            val chapter = if (part == "book-chapter") chapterOf(e) else null
            for (page in objects(d.optJSONArray("pages"))) {
                val pageId = page.optString("pageId")
                if (chapter != null) {
                    chapterPages.getOrPut(chapter.third) { LinkedHashSet() }.add(pageId)
                    chapterBook[chapter.third] = chapter.first
                }
                objects(page.optJSONArray("lines")).forEach { keep(pageId, it) }
            }
            objects(d.optJSONArray("lines")).forEach { keep(it.optString("pageId"), it) }
        }
    }

    private fun keep(pageId: String, line: JSONObject) {
        val key = line.optString("lineKey")
        if (pageId.isEmpty() || key.isEmpty()) return
        val words = objects(line.optJSONArray("content")).mapNotNull { r ->
            when (r.optString("type")) {
                "text" -> r.optString("text")
                "math" -> r.optString("latex")
                else -> null
            }
        }.joinToString(" ").trim()
        if (words.isNotEmpty()) lines.putIfAbsent("$pageId#$key", words)
    }

    /** (bookId, editionId, bookChapterId) of a book-chapter entry: its scope, else its path. */
    private fun chapterOf(e: JSONObject): Triple<String, String, String>? {
        val s = e.optJSONObject("scope")
        val b = s?.optString("bookId").orEmpty(); val ed = s?.optString("editionId").orEmpty(); val c = s?.optString("bookChapterId").orEmpty()
        if (b.isNotEmpty() && ed.isNotEmpty() && c.isNotEmpty()) return Triple(b, ed, c)
        val seg = e.optString("path").split('/')
        return if (seg.size >= 5 && seg[0] == "book-chapter") Triple(seg[1], seg[2], seg[3]) else null
    }

    private fun bookOf(e: JSONObject): String? =
        e.optJSONObject("scope")?.optString("bookId")?.ifEmpty { null }
            ?: e.optString("path").split('/').getOrNull(1)?.removeSuffix(".json")

    // ---- the catalogue -----------------------------------------------------------------------

    private fun buildCatalogue(): JSONObject {
        val list = JSONArray()
        val requires = release.optJSONArray("requires") ?: JSONArray()
        val byPart = LinkedHashMap<String, MutableList<JSONObject>>()
        val identities = HashMap<String, JSONObject>()
        for (e in entries()) {
            val part = e.optString("part")
            val identity = JSONObject().put("subjectId", subjectId).put("paperId", paperId)
            val partId = when (part) {
                "paper-core", "maps" -> "$releaseId/$part"
                "paper-lines", "concept-lines" -> bookOf(e)?.let { identity.put("bookId", it); "$releaseId/$part/$it" }
                "book-chapter" -> chapterOf(e)?.let { (b, ed, c) ->
                    identity.put("bookId", b).put("editionId", ed).put("bookChapterId", c)
                    "$releaseId/book-chapter/$b/$ed/$c"
                }
                else -> null
            } ?: continue
            byPart.getOrPut(partId) { ArrayList() }.add(e)
            identities[partId] = identity
        }
        for ((partId, es) in byPart) {
            val sorted = JSONArray(es.sortedBy { it.optString("path") })
            list.put(entry(partId, partId.split('/')[1], releaseId, identities.getValue(partId),
                Digest.hashOf(sorted), es.sumOf { it.optLong("size") }, es.size, requires))
        }
        val paper = JSONObject().put("subjectId", subjectId).put("paperId", paperId)
        list.put(entry("$releaseId/learn-index", "learn-index", releaseId, paper,
            Digest.sha256(indexBytes), indexBytes.size.toLong(), 1, requires)
            .put("indexId", indexId).put("builtFrom", JSONObject().put("paper", JSONObject().put("releaseId", releaseId))))
        val config = JSONObject(String(configBytes, Charsets.UTF_8))
        val configFiles = objects(config.optJSONArray("contains"))
        list.put(entry("config/" + configId.removePrefix("cr1:"), "config", "config-" + config.optString("version"),
            JSONObject(paper.toString()), Digest.sha256(configBytes),
            configBytes.size + configFiles.sumOf { File(configDir, it.optString("path")).length() }, configFiles.size + 1, JSONArray())
            .put("configReleaseId", configId))
        return JSONObject()
            .put("schemaVersion", "student-catalogue-2")
            .put("catalogueVersion", "local-" + Digest.hashOf(list).take(12))
            .put("display", display())
            .put("entries", list)
    }

    private fun entry(
        partId: String, kind: String, rid: String, identity: JSONObject,
        sha: String, bytes: Long, files: Int, requires: JSONArray,
    ): JSONObject = JSONObject()
        .put("entryId", partId).put("kind", kind).put("releaseId", rid).put("partId", partId)
        .put("channel", channel).put("identity", identity)
        .put("partSha256", sha).put("bytes", bytes).put("files", files)
        .put("requires", requires).put("supersedes", JSONObject.NULL).put("status", "published")

    /** The display block from the topic map and book-1, with the cover pinned on each book's current edition. */
    private fun display(): JSONObject {
        val topicMap = core("topic-map-1") ?: JSONObject()
        val bookDoc = core("book-1") ?: JSONObject()
        val books = JSONArray()
        val aligned = HashSet<String>()
        for (b in objects(bookDoc.optJSONArray("books"))) {
            val profile = b.optJSONObject("profile")
            val editions = objects(b.optJSONArray("editions"))
            val current = editions.firstOrNull { it.optString("status", "current") == "current" } ?: editions.firstOrNull()
            for (ed in editions) {
                objects(ed.optJSONArray("chapters")).forEach { ch ->
                    objects(ch.optJSONArray("alignment")).forEach { aligned.add(it.optString("topicId")) }
                    ch.optJSONArray("alignment")?.let { a -> (0 until a.length()).mapNotNull { a.opt(it) as? String }.forEach { aligned.add(it) } }
                }
                val o = JSONObject()
                    .put("bookId", b.optString("bookId")).put("editionId", ed.optString("editionId"))
                    .put("title", name(b.opt("title")) ?: b.optString("bookId"))
                    .put("authorIds", b.optJSONArray("authorIds") ?: JSONArray())
                    .put("paperId", paperId)
                    .put("editionStatus", ed.optString("status", "current"))
                (profile?.optString("classLevel")?.ifEmpty { null } ?: b.optString("classLevel").ifEmpty { null })
                    ?.let { o.put("classLevel", it) }
                val c = cover
                if (c != null && ed === current) {
                    o.put("cover", JSONObject().put("sha256", c.second).put("bytes", c.first.size).put("mediaType", c.third))
                }
                books.put(o)
            }
        }
        val authors = JSONArray()
        objects(bookDoc.optJSONArray("authors")).forEach { a ->
            val names = a.optJSONObject("names") ?: JSONObject().put("bn", name(a.opt("name")) ?: a.optString("authorId"))
            authors.put(JSONObject().put("authorId", a.optString("authorId")).put("names", names))
        }
        val nodes = objects(topicMap.optJSONArray("nodes"))
        val chapters = JSONArray()
        nodes.withIndex().filter { it.value.optString("level") == "chapter" }.forEach { (i, n) ->
            val id = n.optString("topicId")
            val under = nodes.filter { it.optString("parentId") == id }.map { it.optString("topicId") } + id
            chapters.put(JSONObject().put("topicId", id).put("paperId", paperId)
                .put("printedTitle", name(n.opt("title")) ?: id).put("order", n.optInt("order", i))
                .put("hasContent", under.any { it in aligned }))
        }
        return JSONObject()
            .put("subjects", JSONArray().put(JSONObject().put("subjectId", subjectId)
                .put("name", name(topicMap.optJSONObject("subject")?.opt("name")) ?: subjectId)))
            .put("papers", JSONArray().put(JSONObject().put("paperId", paperId).put("subjectId", subjectId)
                .put("name", name(topicMap.optJSONObject("paper")?.opt("name")) ?: paperId)))
            .put("books", books)
            .put("authors", authors)
            .put("chapters", chapters)
    }

    companion object {
        private val COVER_TYPES = mapOf("png" to "image/png", "webp" to "image/webp", "jpg" to "image/jpeg", "jpeg" to "image/jpeg")

        fun read(dir: File, mediaDir: File): ContentSet = ContentSet(dir.absoluteFile, mediaDir.absoluteFile).also { it.load() }

        fun objects(a: JSONArray?): List<JSONObject> =
            if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

        /** A display name: a plain string, or an object's bn (else text, else en). */
        fun name(v: Any?): String? = when (v) {
            is String -> v.ifEmpty { null }
            is JSONObject -> listOf("bn", "text", "en").firstNotNullOfOrNull { v.optString(it).ifEmpty { null } }
            else -> null
        }

        private fun id(o: JSONObject?, alt: String): String? =
            o?.let { it.optString("id").ifEmpty { null } ?: it.optString(alt).ifEmpty { null } }
    }
}
