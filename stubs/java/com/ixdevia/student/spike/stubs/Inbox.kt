// Stand-in, not app code: the local server's intake of what the app sends up (feedback, pilot events,
// ask events, reports). Everything is kept in memory for the server's life and acknowledged in the
// form the app's senders read: `acknowledged`, `accepted`/`duplicates`/`rejected`, feedback items.
package com.ixdevia.student.spike.stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class Inbox {
    val pilotEvents = LinkedHashMap<String, JSONObject>()
    val askEvents = LinkedHashMap<String, JSONObject>()
    val reports = LinkedHashMap<String, JSONObject>()
    /** Feedback items by install, newest first. */
    val feedback = LinkedHashMap<String, MutableList<JSONObject>>()

    /** `{events:[{id,...}]}` to `{acknowledged:[ids]}`; a repeat is acknowledged again. */
    @Synchronized
    fun pilotEvents(body: JSONObject): Reply {
        val ids = JSONArray()
        for (e in ContentSet.objects(body.optJSONArray("events"))) {
            val id = e.optString("id").ifEmpty { null } ?: continue
            pilotEvents.putIfAbsent(id, e)
            ids.put(id)
        }
        return Reply.json(JSONObject().put("acknowledged", ids))
    }

    /** `{install,app,events:[{id,t,...}]}` to `{accepted,duplicates,rejected:[{id,code}]}`. */
    @Synchronized
    fun askEvents(body: JSONObject): Reply {
        val accepted = JSONArray(); val duplicates = JSONArray(); val rejected = JSONArray()
        for (e in ContentSet.objects(body.optJSONArray("events"))) {
            val id = e.optString("id").ifEmpty { null } ?: continue
            when {
                e.optString("t").isEmpty() -> rejected.put(JSONObject().put("id", id).put("code", "EVENT_SCHEMA"))
                askEvents.containsKey(id) -> duplicates.put(id)
                else -> { askEvents[id] = e; accepted.put(id) }
            }
        }
        return Reply.json(JSONObject().put("accepted", accepted).put("duplicates", duplicates).put("rejected", rejected))
    }

    /** `{reports:[{schema:"report-1",reportId,...}]}` to `{accepted,duplicates}`. */
    @Synchronized
    fun reports(body: JSONObject): Reply {
        val accepted = JSONArray(); val duplicates = JSONArray(); val rejected = JSONArray()
        for (r in ContentSet.objects(body.optJSONArray("reports"))) {
            val id = r.optString("reportId").ifEmpty { null } ?: continue
            when {
                r.optString("schema") != "report-1" -> rejected.put(id)
                reports.containsKey(id) -> duplicates.put(id)
                else -> { reports[id] = r; accepted.put(id) }
            }
        }
        return Reply.json(JSONObject().put("accepted", accepted).put("duplicates", duplicates).put("rejected", rejected))
    }

    /** POST a request `{requestId,kind,source,text,context,...}` to its stored item; GET `?page=n` to `{items,total}`. */
    @Synchronized
    fun feedback(c: Call): Reply {
        val items = feedback.getOrPut(c.header("X-Boial-Install") ?: "") { ArrayList() }
        if (c.method == "POST") {
            val request = c.json()
            val id = request.optString("requestId").ifEmpty { null } ?: return Reply.problem(422, "FEEDBACK_SCHEMA")
            val text = request.optString("text").trim()
            if (text.length !in 5..1000) return Reply.problem(422, "FEEDBACK_SCHEMA")
            items.firstOrNull { it.optString("id") == id }?.let { return Reply.json(it) }
            val item = JSONObject()
                .put("id", id).put("requestId", id)
                .put("kind", request.optString("kind")).put("source", request.optString("source"))
                .put("text", text).put("context", request.optJSONObject("context") ?: JSONObject())
                .put("hasImage", request.has("imageBase64"))
                .put("status", "received").put("reply", "").put("revision", 1)
                .put("createdAt", Instant.now().toString())
            items.add(0, item)
            return Reply.json(item, 201)
        }
        if (c.method != "GET") return Reply.problem(405, "METHOD")
        val page = c.query?.split('&')?.firstOrNull { it.startsWith("page=") }?.removePrefix("page=")?.toIntOrNull() ?: 1
        val slice = items.drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE)
        return Reply.json(JSONObject().put("items", JSONArray(slice)).put("total", items.size).put("page", page))
    }

    companion object {
        const val PAGE = 20
    }
}
