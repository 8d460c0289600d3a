/*
 * Builds a GET request for one model. It sends the id, size and version in the query and decodes
 * the JSON reply into a single Model object. A plain Gson is used, with no custom type adapters.
 */
package eu.wellatia.sidip.model.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.wellatia.sidip.context.tools.Method;
import eu.wellatia.sidip.context.tools.Request;
import eu.wellatia.sidip.model.Model;

/**
 * Model fetch request
 */
public class ModelRequest extends Request<Model> {

    // GSON
    private final Gson gson;

    // Properties
    private Long id;
    private Integer size;
    private Integer version;

    /**
     * Create model request
     *
     * @param id id of model
     */
    public ModelRequest(Long id, Integer size, Integer version) {
        super(Method.GET);
        gson = new GsonBuilder().create();
        this.id = id;
        this.size = size;
        this.version = version;
    }

    @Override
    public String getQuery() {
        // Example: id 12, size 4, version 1 gives "id=12&size=4&version=1"; a null value prints as
        // "null".
        return String.format("id=%d&size=%d&version=%d", id, size, version);
    }

    @Override
    public Model parse(String response) {
        return gson.fromJson(response, Model.class);
    }

    @Override
    public String getFunction() {
        return "models/getModel";
    }
}
