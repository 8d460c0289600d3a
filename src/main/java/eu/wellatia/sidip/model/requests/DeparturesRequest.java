/*
 * Builds a GET request for the departures of one station. getQuery puts the station id in the
 * query, getFunction names the server path, and parse turns the JSON array reply into a list of
 * Departure objects. The Gson is built in the constructor with a LocalDateTime deserializer so
 * date-time fields in the reply can be read.
 */
package eu.wellatia.sidip.model.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.wellatia.sidip.context.tools.Method;
import eu.wellatia.sidip.context.tools.Request;
import eu.wellatia.sidip.model.Departure;
import eu.wellatia.sidip.serializers.LocalDateTimeDeserializer;

import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Departures fetch request
 */
public class DeparturesRequest extends Request<List<Departure>> {

    // GSON
    private final Gson gson;

    // Properties
    private Long id;

    /**
     * Create departures request
     *
     * @param id id of station
     */
    public DeparturesRequest(Long id) {
        super(Method.GET);
        gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer())
                .create();
        this.id = id;
    }

    @Override
    public String getQuery() {
        // Example: id 42 gives "id=42"; a null id prints as "id=null".
        return String.format("id=%d", id);
    }

    @Override
    public List<Departure> parse(String response) {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove departures.
        return Arrays.asList(gson.fromJson(response, Departure[].class));
    }

    @Override
    public String getFunction() {
        return "stations/getDepartures";
    }
}
