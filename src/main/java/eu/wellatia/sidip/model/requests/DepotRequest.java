/*
 * Builds a GET request for one depot. It sends the id together with size and version in the query
 * and decodes the JSON reply into a single Depot. Its Gson has no custom adapters, so no
 * LocalDateTime deserializer is registered.
 */
package eu.wellatia.sidip.model.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.wellatia.sidip.context.tools.Method;
import eu.wellatia.sidip.context.tools.Request;
import eu.wellatia.sidip.model.Depot;

/**
 * Depot fetch request
 */
public class DepotRequest extends Request<Depot> {

    // GSON
    private final Gson gson;

    // Properties
    private Long id;
    private Integer size;
    private Integer version;

    /**
     * Create depot request
     *
     * @param id id of depot
     */
    public DepotRequest(Long id, Integer size, Integer version) {
        super(Method.GET);
        gson = new GsonBuilder().create();
        this.id = id;
        this.size = size;
        this.version = version;
    }

    @Override
    public String getQuery() {
        // Example: id 7, size 3, version 2 gives "id=7&size=3&version=2"; any null argument prints
        // as "null".
        return String.format("id=%d&size=%d&version=%d", id, size, version);
    }

    @Override
    public Depot parse(String response) {
        return gson.fromJson(response, Depot.class);
    }

    @Override
    public String getFunction() {
        return "stations/getDepot";
    }
}
