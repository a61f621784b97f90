package app.trace

import tools.jackson.databind.JsonNode

/**
 * Reads the named field as a trimmed string. Returns an empty string when the
 * field is missing, null or not a value node.
 */
internal fun JsonNode.readTrimmedString(name: String): String =
    get(name)
        ?.takeIf { it.isValueNode && !it.isNull }
        ?.asString("")
        ?.trim()
        .orEmpty()
