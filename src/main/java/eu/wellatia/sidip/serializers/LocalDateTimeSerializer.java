/*
 * Writes Joda LocalDateTime values for Gson as JSON strings in the pattern yyyy-MM-dd HH:mm:ss,
 * which the matching deserializer parses back.
 */
package eu.wellatia.sidip.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class LocalDateTimeSerializer implements JsonSerializer<LocalDateTime> {
    private final DateTimeFormatter formatter =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public JsonElement serialize(final LocalDateTime src, final Type typeOfSrc, final JsonSerializationContext context) {
        // The pattern has no fraction field, so milliseconds are dropped and lost on a round trip.
        return src == null ? null : new JsonPrimitive(formatter.print(src));
    }
}
