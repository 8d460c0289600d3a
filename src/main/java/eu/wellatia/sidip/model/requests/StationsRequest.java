/*
 * Builds a GET request for the station list. A hash given to the second constructor is sent in the
 * query; otherwise getQuery returns null. The JSON array reply is decoded with a plain Gson into a
 * fixed-size list of Station objects.
 */
package eu.wellatia.sidip.model.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.wellatia.sidip.context.tools.Method;
import eu.wellatia.sidip.context.tools.Request;
import eu.wellatia.sidip.model.Station;

import java.util.Arrays;
import java.util.List;

/**
 * Request of stations for application
 */
public class StationsRequest extends Request<List<Station>> {

    // GSON
    private final Gson gson;

    // Properties
    private String hash = null;

    /**
     * Create stations request
     */
    public StationsRequest() {
        super(Method.GET);
        gson = new GsonBuilder().create();
    }

    public StationsRequest(String hash) {
        // this() runs first so the method and Gson are set before the hash is stored.
        this();
        this.hash = hash;
    }

    @Override
    public String getQuery() {
        // The hash is inserted as given, without any URL encoding.
        return hash != null ? String.format("hash=%s", hash) : null;
    }

    @Override
    public List<Station> parse(String response) {
        return Arrays.asList(gson.fromJson(response, Station[].class));
    }

    @Override
    public String getFunction() {
        return "stations/getStations";
    }
}
