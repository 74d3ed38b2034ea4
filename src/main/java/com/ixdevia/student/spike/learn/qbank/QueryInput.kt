/*
 * Holds a query request with the filters kept as a JSON string; toJson writes it back into one
 * object, and fromJson rebuilds an instance from parsed JSON.
 */
package com.ixdevia.student.spike.learn.qbank

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor

/** A query request; filters are required, the rest optional. */
 class QueryInput(
  /** JSON object serialized from the filters. */
  val filtersJson: String,
  val text: String?,
  val groupBy: String?,
  val sort: String?,
  val cursor: String?,
  val limit: Int?,
) {
  fun toJson(): String {
    // LinkedHashMap keeps filters first and the options in this order; null options are left out
    // instead of written as JSON null.
    val m = LinkedHashMap<String, Any>()
    m["filters"] = QJson.parseObject(filtersJson)
    if (text != null) m["text"] = text
    if (groupBy != null) m["groupBy"] = groupBy
    if (sort != null) m["sort"] = sort
    if (cursor != null) m["cursor"] = cursor
    if (limit != null) m["limit"] = limit
    return QJson.write(m)
  }

  override fun toString(): String = toJson()

  companion object {
    fun fromJson(json: String): QueryInput {
      val o = QJson.parseObject(json)
      val f = o.opt("filters")
      // A missing or non-object filters value falls back to an empty object.
      val filters = (f as? JSONObject) ?: JSONObject()
      // Integral and within Int range.
      val limit = (o.opt("limit") as? Number)?.toDouble()
        ?.takeIf { it == floor(it) && abs(it) <= Int.MAX_VALUE.toDouble() }
        ?.toInt()
      // A limit of 10.0 becomes 10, while 2.5 or a string becomes null.
      return QueryInput(QJson.write(filters), optText(o, "text"), optText(o, "groupBy"), optText(o, "sort"), optText(o, "cursor"), limit)
    }

    private fun optText(o: JSONObject, k: String): String? {
      val v = o.opt(k)
      // Both an absent key and JSON null give null; any other value is kept as its string form, so
      // a numeric cursor 5 becomes "5".
      return if (v == null || v == JSONObject.NULL) null else v.toString()
    }

    /** Convenience for in-process use. */
    fun of(filters: Map<String, Any>, text: String? = null): QueryInput =
      QueryInput(QJson.write(filters), text, null, null, null, null)
  }
}
