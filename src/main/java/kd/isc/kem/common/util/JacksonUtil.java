/*
 * JSON reading and writing through one shared ObjectMapper, which Jackson allows to be used from
 * several threads once it is configured. Every converting method catches Jackson's I/O and
 * argument errors and rethrows them as KemException with CommonError, keeping the cause and its
 * message. isJson instead answers false, using a stricter reader built from the same mapper.
 */
package kd.isc.kem.common.util;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * JSON through one shared ObjectMapper that ignores unknown properties. Failures are thrown as
 * KemException (CommonError).
 */
public final class JacksonUtil {

    /**
     * With unknown properties ignored, input fields that have no matching target property are
     * skipped rather than failing the bind.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Also rejects text left after the first value, so "{} {}" is not accepted as the first
     * object.
     */
    private static final ObjectReader STRICT_TREE_READER = MAPPER.readerFor(JsonNode.class)
            .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private JacksonUtil() {
    }

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public static <T> T readValue(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException | IllegalArgumentException e) {
            throw fail(e);
        }
    }

    public static <T> T convertValue(Object value, TypeReference<T> type) {
        try {
            return MAPPER.convertValue(value, type);
        } catch (IllegalArgumentException e) {
            throw fail(e);
        }
    }

    public static JsonNode readTree(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException | IllegalArgumentException e) {
            throw fail(e);
        }
    }

    /**
     * True when the whole text is one JSON object or array.
     */
    public static boolean isJson(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        // A cheap first check: a bare number, string or literal such as "1" or "true" is never
        // treated as JSON here.
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            return false;
        }
        try {
            JsonNode node = STRICT_TREE_READER.readTree(trimmed);
            return node != null && (node.isObject() || node.isArray());
        } catch (IOException e) {
            return false;
        }
    }

    private static KemException fail(Exception e) {
        return new KemException(e, KemCommonError.CommonError, e.getMessage());
    }
}
