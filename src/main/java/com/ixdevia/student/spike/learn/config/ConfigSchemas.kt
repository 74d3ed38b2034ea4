/*
 * Holds the JSON-Schema text for the config release manifest and for each part kind, built from
 * string templates. Small constants name the leaf schemas. part wraps a kind's members in an
 * object that pins schema to that kind and requires an integer version, and list describes an
 * array of objects with required members. schema parses the stored text into a new JSONObject on
 * every call, so a caller that changes its copy leaves later results untouched.
 */
package com.ixdevia.student.spike.learn.config

import org.json.JSONObject

/**
 * The [MiniSchema] of the config release and of each part kind: the members the contract and the
 * parser read, with their types.
 */
object ConfigSchemas {
    /**
     * Leaf schemas are spliced into the templates below, and each must stay valid JSON text once
     * inserted.
     */
    private const val STR = """{"type":"string"}"""
    private const val INT = """{"type":"integer"}"""
    private const val BOOL = """{"type":"boolean"}"""
    private const val STRS = """{"type":"array","items":$STR}"""
    /**
     * Checks only the digit shape of a date; month and day values are not range-checked.
     */
    private const val DATE = """{"type":"string","pattern":"^[0-9]{4}-[0-9]{2}-[0-9]{2}$"}"""

    /** A part document: `schema` naming its kind, an integer `version`, and [members]. */
    private fun part(kind: String, required: String, members: String) =
        """{"type":"object","required":["schema","version",$required],"properties":{"schema":{"enum":["$kind"]},"version":$INT,$members}}"""

    /**
     * required is pasted in raw, so it must already be quoted and comma-joined, like the escaped
     * "userId" passed for approvedBy.
     */
    private fun list(required: String, members: String) =
        """{"type":"array","items":{"type":"object","required":[$required],"properties":{$members}}}"""

    /**
     * The map is keyed by the schema value each document carries. The release manifest is not
     * built with part: its version is a string, its id must be cr1: plus 64 lowercase hex digits,
     * and each contains entry pins a 64-hex sha256. Members left out of required, such as interim,
     * examId or legacyCodes, are optional and type-checked only when present. Members not named at
     * all pass unchecked, since MiniSchema skips them. Map-shaped parts (strings, channels, flags)
     * type every value through additionalProperties.
     */
    private val SOURCES: Map<String, String> = mapOf(
        "config-release-1" to """{"type":"object","required":["schema","configReleaseId","version","asOf","channel","contains","approvedBy"],"properties":{
            "schema":{"enum":["config-release-1"]},
            "configReleaseId":{"type":"string","pattern":"^cr1:[0-9a-f]{64}$"},
            "version":$STR,"asOf":$DATE,"channel":{"enum":["preview","pilot","production"]},"interim":$BOOL,
            "contains":${list("\"part\",\"path\",\"sha256\",\"version\"", "\"part\":$STR,\"path\":$STR,\"sha256\":{\"type\":\"string\",\"pattern\":\"^[0-9a-f]{64}$\"},\"version\":$INT")},
            "approvedBy":${list("\"userId\"", "\"userId\":$STR")}}}""",
        "app-copy-1" to part("app-copy-1", "\"strings\"", """"strings":{"type":"object","additionalProperties":$STR}"""),
        "channels-1" to part("channels-1", "\"channels\"", """"channels":{"type":"object","additionalProperties":$STRS}"""),
        "exam-calendar-1" to part("exam-calendar-1", "\"calendars\"", """"calendars":${list(
            "\"calendarId\",\"covers\",\"sittings\"",
            """"calendarId":$STR,
            "covers":{"type":"object","required":["examIds","from","to"],"properties":{"examIds":$STRS,"institutionIds":$STRS,"from":$INT,"to":$INT}},
            "sittings":${list("\"examId\",\"startYear\",\"endYear\",\"held\"", "\"examId\":$STR,\"startYear\":$INT,\"endYear\":$INT,\"held\":$BOOL")}""",
        )}"""),
        "exam-rules-1" to part("exam-rules-1", "\"rules\"", """"rules":${list(
            "\"rulesId\",\"status\",\"labelKey\",\"goalIds\",\"formats\"",
            """"rulesId":$STR,"status":{"enum":["verified","unverified"]},"labelKey":$STR,"goalIds":$STRS,"examId":$STR,
            "formats":${list("\"format\"", "\"format\":$STR")}""",
        )}"""),
        "feature-flags-1" to part("feature-flags-1", "\"flags\"", """"flags":{"type":"object","additionalProperties":$BOOL}"""),
        "goals-1" to part("goals-1", "\"goals\"", """"goals":${list(
            "\"goalId\",\"label\",\"defaultRulesId\",\"defaultFormat\"",
            """"goalId":$STR,"label":$STR,"defaultRulesId":$STR,"defaultFormat":$STR,"examIds":$STRS,"familyIds":$STRS,"legacyCodes":$STRS""",
        )}"""),
        "helplines-1" to part("helplines-1", "\"helplines\",\"emergency\",\"statusOpen\",\"statusClosed\"", """"helplines":${list(
            "\"helplineId\",\"name\",\"dialUri\",\"openFromMinute\",\"openUntilMinute\",\"verifiedAt\"",
            """"helplineId":$STR,"name":$STR,"dialUri":$STR,"openFromMinute":$INT,"openUntilMinute":$INT,"verifiedAt":$DATE""",
        )},
            "emergency":{"type":"object","required":["title","dialUri"],"properties":{"title":$STR,"dialUri":$STR}},
            "statusOpen":$STR,"statusClosed":$STR"""),
        "mock-blueprint-1" to part("mock-blueprint-1", "\"blueprints\"", """"blueprints":${list(
            "\"blueprintId\",\"titleKey\",\"sections\"",
            """"blueprintId":$STR,"titleKey":$STR,
            "sections":${list("\"selector\",\"counts\",\"order\"", "\"selector\":{\"type\":\"object\"},\"counts\":{\"type\":\"array\",\"items\":$INT},\"order\":$STR")}""",
        )}"""),
        "syllabus-scope-1" to part("syllabus-scope-1", "\"scopes\"", """"scopes":${list(
            "\"scopeId\",\"examId\",\"examYear\",\"entries\"",
            """"scopeId":$STR,"examId":$STR,"examYear":$INT,"entries":${list("\"topicId\"", "\"topicId\":$STR,\"status\":$STR")}""",
        )}"""),
        "wellbeing-1" to part("wellbeing-1", "\"title\",\"tips\"", """"title":$STR,"tips":${list("\"key\",\"text\"", "\"key\":$STR,\"text\":$STR")}"""),
    )

    /** The schema of [kind], or null for a kind that has none. */
    fun schema(kind: String): JSONObject? = SOURCES[kind]?.let { JSONObject(it) }
}
