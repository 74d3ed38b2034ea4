/*
 * Tests the canonical JSON encoder and the strict JSON gate. CanonJson.encode must give one text
 * for equal documents whatever their key order or number spelling, so hashOf agrees, and the
 * bundled interim config's stored id must equal ProductConfigContract.releaseId. Values with no
 * canonical form, and lenient JSON, must fail.
 */
package com.ixdevia.student.spike.learn.bookdata

import com.ixdevia.student.spike.learn.bookdata.ContentSet.failure
import com.ixdevia.student.spike.learn.config.ConfigDefaultsData
import com.ixdevia.student.spike.learn.config.ProductConfigContract
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CanonJsonTest {
    @Test
    fun canonicalFormIsStableUnderKeyOrderAndMatchesShippedIds() {
        // Both objects hold the same members in a different key order, and B is 7.0 in one and 7
        // in the other.
        val a = JSONObject("""{"b":[1,{"z":"\u09ac\n","a":true}],"a":null,"B":7.0}""")
        val b = JSONObject("""{"B":7,"a":null,"b":[1,{"a":true,"z":"\u09ac\n"}]}""")
        // Keys come out sorted with B ahead of a and b, 7.0 is written as 7, and the escaped code
        // point becomes its literal character while the newline stays escaped.
        assertEquals("""{"B":7,"a":null,"b":[1,{"a":true,"z":"ব\n"}]}""", CanonJson.encode(a))
        assertEquals(CanonJson.hashOf(a), CanonJson.hashOf(b))
        // The bundled interim config carries a cr1: id computed by the content tooling; the
        // canonical form here must reproduce it.
        val release = JSONObject(ConfigDefaultsData.INTERIM_FILES.getValue("config-release.json"))
        assertEquals(release.getString("configReleaseId"), ProductConfigContract.releaseId(release))
    }

    @Test
    fun valuesWithoutCanonicalFormAreRefused() {
        // The 0.5 sits at index 1 of array x, so the refusal names the pointer /x/1; a
        // whole-valued double passes but a fraction does not.
        assertEquals("/x/1", failure { CanonJson.encode(JSONObject().put("x", JSONArray().put(1).put(0.5))) }.where)
        // encode also takes Kotlin lists and maps; a large long and a plain object must each
        // throw.
        failure { CanonJson.encode(listOf(9007199254740992L)) }
        failure { CanonJson.encode(mapOf("d" to Any())) }
    }

    @Test
    fun strictGateRefusesWhatOrgJsonWouldTake() {
        assertTrue(StrictJson.isValid(""" { "a": [1, -2.5e3, "x\u00e9", true, null] } """))
        // Each string uses one lenient form: single quotes, an unquoted key, trailing commas, a
        // comment, a duplicate key, a leading zero, an unknown escape or trailing content. Each
        // string is also the assertion message.
        for (lenient in listOf("{'a':1}", "{a:1}", "{\"a\":1,}", "[1,]", "{\"a\":1} // c", "{\"a\":1,\"a\":2}", "[01]", "\"\\x\"", "{\"a\":1}{}"))
            assertFalse(lenient, StrictJson.isValid(lenient))
        // The trailing-comma object read through J.obj under the name x.json must fail with code
        // SCHEMA.
        assertEquals("SCHEMA", failure { J.obj("{\"a\":1,}".toByteArray(), "x.json") }.code)
    }
}
