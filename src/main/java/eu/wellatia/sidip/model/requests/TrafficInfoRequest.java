/*
 * Builds a GET request for traffic information that takes no parameters. getQuery always returns
 * null, and parse decodes the JSON array reply into a fixed-size list of TrafficInfo objects. It
 * uses a Gson that reads LocalDateTime fields through the LocalDateTimeDeserializer.
 */
package eu.wellatia.sidip.model.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.wellatia.sidip.context.tools.Method;
import eu.wellatia.sidip.context.tools.Request;
import eu.wellatia.sidip.model.TrafficInfo;
import eu.wellatia.sidip.serializers.LocalDateTimeDeserializer;

import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Fetch request of traffic information
 */
public class TrafficInfoRequest extends Request<List<TrafficInfo>> {

    // GSON
    private final Gson gson;

    public TrafficInfoRequest() {
        super(Method.GET);
        gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer())
                .create();
    }

    @Override
    public String getQuery() {
        // No input is needed for this request, so no query string is built.
        return null;
    }

    @Override
    public List<TrafficInfo> parse(String response) {
        return Arrays.asList(gson.fromJson(response, TrafficInfo[].class));
    }

    @Override
    public String getFunction() {
        return "info/getInfo";
    }
}
