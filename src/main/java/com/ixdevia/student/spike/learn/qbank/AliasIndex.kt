/*
 * Builds and answers a lookup from folded alias keys to entity hits across several vocabulary
 * dimensions and the topic nodes. The companion build walks the vocab arrays in a fixed order,
 * then the topic nodes. For each entity it records a label and, unless the entity is retired, adds
 * its alias texts under two folded keys; pre-keyed aliases go in as given. The
 * institution-to-units map is filled at the end of the same call. Label lookups fall back to the
 * raw id.
 */
package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.SearchKey
import org.json.JSONObject

/**
 * The alias index over exam / exam-family / institution / unit / author / category vocabularies plus
 * the topic nodes. Key set = {@code aliases} strings + {@code aliases[].text} + category {@code names}.
 *
 * Every alias is indexed under BOTH the alias-1 key ({@link SearchKey#alias1}) and the token key
 * ([QFold.tokenJoinKey]).
 */
class AliasIndex(
    /** {@code alias key -> entity hits}, insertion = vocabulary order. */
    val index: Map<String, List<AliasHit>>,
    private val labels: Map<String, String>, // "dimension:id" -> label
    /** {@code institutionId -> [unitId]}. */
    val unitsOf: Map<String, List<String>>,
) {
    /**
     * Looks up the combined "dimension:id" key. Unknown pairs return the id itself, so
     * label("exam", "x9") gives "x9" when no such exam was indexed.
     */
    fun label(dimension: String, id: String): String = labels["$dimension:$id"] ?: id

    companion object {
        fun build(vocab: JSONObject, topicMap: JSONObject): AliasIndex {
            val index = LinkedHashMap<String, MutableList<AliasHit>>()
            val labels = HashMap<String, String>()

            // Null or empty keys are dropped, so a text that folds to nothing adds no entry. The
            // duplicate check scans the hits already stored under that key.
            fun put(key: String?, dimension: String, id: String, label: String) {
                if (key.isNullOrEmpty()) return
                val list = index.getOrPut(key) { mutableListOf() }
                // one hit per (dimension,id) per key, first label wins
                if (list.none { it.dimension == dimension && it.id == id }) {
                    list.add(AliasHit(dimension, id, label))
                }
            }

            // entity keys: every alias string + alias text (+ the names values when withNames)
            fun addEntity(dimension: String, id: String?, item: JSONObject, withNames: Boolean) {
                if (id.isNullOrEmpty()) return
                // The label comes from QFold.nameBn and falls back to the id.
                val label = QFold.nameBn(item) ?: id
                labels["$dimension:$id"] = label
                // Retired entities keep their label, so label() still resolves them, but they get
                // no alias keys.
                if (QJson.v(item, "status") == "retired") return
                // Pairs that carry text are indexed under both folded keys. Key-only pairs are
                // stored verbatim, without folding.
                for ((txt, key) in aliasTexts(item)) {
                    if (txt != null) {
                        put(SearchKey.alias1(txt), dimension, id, label)
                        put(QFold.tokenJoinKey(txt), dimension, id, label)
                    } else {
                        put(key, dimension, id, label)
                    }
                }
                // Only the categories call passes withNames, so only their names values become
                // keys. Non-string name values are skipped.
                if (!withNames) return
                QJson.obj(item, "names")?.let { names ->
                    for (k in names.keys()) {
                        val v = QJson.v(names, k)
                        if (v is String) {
                            put(SearchKey.alias1(v), dimension, id, label)
                            put(QFold.tokenJoinKey(v), dimension, id, label)
                        }
                    }
                }
            }

            // This call order fixes the hit order under each key, because put appends and the map
            // keeps insertion order. For example, an alias shared by an institution and a unit
            // lists the institution first.
            for (it in QJson.objects(vocab, "institutions")) addEntity("institution", QJson.str(it, "institutionId"), it, false)
            for (it in QJson.objects(vocab, "units")) addEntity("unit", QJson.str(it, "unitId"), it, false)
            for (it in QJson.objects(vocab, "exams")) addEntity("exam", QJson.str(it, "examId"), it, false)
            for (it in QJson.objects(vocab, "examFamilies")) addEntity("family", QJson.str(it, "familyId"), it, false)
            for (it in QJson.objects(vocab, "categories")) addEntity("category", QJson.str(it, "categoryId"), it, true)
            for (it in QJson.objects(vocab, "authors")) addEntity("author", QJson.str(it, "authorId"), it, false)

            // topics — label always recorded; retired nodes get no keys
            for (node in QJson.objects(topicMap, "nodes")) {
                // A node with no topicId gets the literal id "undefined", so several such nodes
                // share one label slot, where the last one wins.
                val id = QJson.v(node, "topicId")?.let(QJson::jsString) ?: "undefined"
                val label = QFold.nameBn(node) ?: id
                labels["topic:$id"] = label
                if (QJson.v(node, "status") == "retired") continue
                // Each string value in the title object is indexed under both keys, like category
                // names. Non-string values are ignored.
                QJson.obj(node, "title")?.let { title ->
                    for (k in title.keys()) (QJson.v(title, k) as? String)?.let { put(SearchKey.alias1(it), "topic", id, label); put(QFold.tokenJoinKey(it), "topic", id, label) }
                }
                for ((txt, key) in aliasTexts(node)) if (txt != null) { put(SearchKey.alias1(txt), "topic", id, label); put(QFold.tokenJoinKey(txt), "topic", id, label) } else put(key, "topic", id, label)
            }

            // Built from every unit, retired ones included. Units without an institutionId are
            // grouped under "undefined".
            val unitsOf = LinkedHashMap<String, MutableList<String>>()
            for (u in QJson.objects(vocab, "units")) {
                val inst = QJson.v(u, "institutionId")?.let(QJson::jsString) ?: "undefined"
                unitsOf.getOrPut(inst) { mutableListOf() }.add(QJson.v(u, "unitId")?.let(QJson::jsString) ?: "undefined")
            }
            return AliasIndex(index, labels, unitsOf)
        }

        /** {@code [ [text, null], [null, key] ]} for each alias on {@code entity.aliases}. */
        private fun aliasTexts(item: JSONObject): List<Pair<String?, String?>> {
            val out = mutableListOf<Pair<String?, String?>>()
            for (a in QJson.arr(item, "aliases")) when (a) {
                is String -> if (a.isNotEmpty()) out.add(a to null)
                is JSONObject -> {
                    val t = QJson.v(a, "text"); val k = QJson.v(a, "key")
                    // An alias object is kept when its text or key is truthy. Empty text becomes
                    // null, so the key is used raw. A non-string key becomes null, and put then
                    // ignores it.
                    if (QJson.truthy(t) || QJson.truthy(k)) out.add(((t as? String)?.takeIf { it.isNotEmpty() }) to (k as? String))
                }
            }
            return out
        }
    }
}
