/*
 * Builds a GET request for train locations, either without a time or with a LocalDateTime passed
 * to the second constructor. When a time is set, getQuery prints it with the "yyyy-MM-dd HH:mm:ss"
 * pattern; without one it returns null. The JSON array reply is decoded into a fixed-size list of
 * Train objects by a Gson with the LocalDateTime deserializer.
 */
package eu.wellatia.sidip.model.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.wellatia.sidip.context.tools.Method;
import eu.wellatia.sidip.context.tools.Request;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.serializers.LocalDateTimeDeserializer;

import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fetch request of trains locations
 *
 */
public final class TrainsRequest extends Request<List<Train>> {

    // GSON
    private final Gson gson;

    /**
     * Created once in the no-argument constructor and reused by every getQuery call.
     */
    private final DateTimeFormatter formatter;

    // Properties
    private LocalDateTime time;

    /**
     * Create without time source
     */
    public TrainsRequest() {
        super(Method.GET);
        formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer())
                .create();
    }

    /**
     * Create request with used not now time
     *
     * @param time Specific local date time of query
     */
    public TrainsRequest(LocalDateTime time) {
        // this() runs first so the formatter and Gson exist before the time is stored.
        this();
        this.time = time;
    }

    @Override
    public String getQuery() {
        // HH is the 24-hour clock, so 2 p.m. prints as 14. The space between date and time is left
        // unencoded here.
        return time != null ? String.format("time=%s", formatter.print(time)) : null;
    }

    @Override
    public List<Train> parse(String response) {
        return Arrays.asList(gson.fromJson(response, Train[].class));
    }

    @Override
    public String getFunction() {
        return "trains/getTrains";
    }
}
