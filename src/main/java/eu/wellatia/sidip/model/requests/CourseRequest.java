package eu.wellatia.sidip.model.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.wellatia.sidip.context.tools.Method;
import eu.wellatia.sidip.context.tools.Request;
import eu.wellatia.sidip.model.Course;
import eu.wellatia.sidip.serializers.LocalDateTimeDeserializer;

import org.joda.time.LocalDateTime;

/**
 * Request used to query for fetching actual course schedule of given train
 */
public class CourseRequest extends Request<Course> {

    // GSON
    private final Gson gson;

    // Properties
    private Long id;

    /**
     * Create course request for course identified by trainId
     *
     * @param id Id of train which schedule is fetched
     */
    public CourseRequest(Long id) {
        super(Method.GET);
        // The deserializer lets the course's LocalDateTime fields be read from the server's JSON.
        gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer())
                .create();
        this.id = id;
    }

    @Override
    public String getQuery() {
        // A null id is printed as "id=null" by the format, so the caller must pass a real id.
        return String.format("id=%d", id);
    }

    @Override
    public Course parse(String response) {
        return gson.fromJson(response, Course.class);
    }

    @Override
    public String getFunction() {
        return "courses/getCourse";
    }
}
