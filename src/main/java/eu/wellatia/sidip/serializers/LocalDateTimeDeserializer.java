/*
 * Parses JSON strings in the pattern yyyy-MM-dd HH:mm:ss into Joda LocalDateTime values for Gson,
 * the same pattern the matching serializer writes.
 */
package eu.wellatia.sidip.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class LocalDateTimeDeserializer implements JsonDeserializer<LocalDateTime> {
    private final DateTimeFormatter formatter =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public LocalDateTime deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        // A missing element or JSON null gives null; text not matching the pattern makes Joda
        // throw IllegalArgumentException, not JsonParseException.
        return json == null || json.isJsonNull() ? null : formatter.parseLocalDateTime(json.getAsString());
    }
}
