// Stand-in for the host platform's JSON utilities (Jackson; unknown properties are ignored when reading).
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
