package eu.wellatia.sidip.model.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.wellatia.sidip.context.tools.Method;
import eu.wellatia.sidip.context.tools.Request;
import eu.wellatia.sidip.model.Course;
import eu.wellatia.sidip.serializers.LocalDateTimeDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Request used to fetch courses schedules for ids passed via order of ids in constructor
 * response are list of courses schedules in same order as created id's list
 */
public class CoursesRequest extends Request<List<Course>> {

    // GSON
    private final Gson gson;

    // Properties
    private final List<Long> ids = new ArrayList<>();

    /**
     * Create course request for courses identified by trainIds
     *
     * @param ids Ids of trains to get courses schedules
     */
    public CoursesRequest(List<Long> ids) {
        // Ids are sent as a JSON array in the POST body instead of as URL parameters.
        super(Method.POST);
        gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer())
                .create();
        // The ids are copied, so later changes to the caller's list do not change the request; a
        // null list throws here.
        this.ids.addAll(ids);
    }

    @Override
    public String getQuery() {
        return gson.toJson(ids);
    }

    @Override
    public List<Course> parse(String response) {
        // The response array is expected in the same order as the ids were given; the returned
        // list is fixed size.
        return Arrays.asList(gson.fromJson(response, Course[].class));
    }

    @Override
    public String getFunction() {
        return "courses/getCourses";
    }
}
