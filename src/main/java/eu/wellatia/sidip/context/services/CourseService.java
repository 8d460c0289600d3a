/*
 * Keeps an in-memory cache of courses by id and links each course's stations to the station
 * objects received through a StationsCallback registered at start. Single-course lookups answer
 * from the cache or fetch; multi-course lookups fetch only the ids not yet cached. Fetches run as
 * Executables on ActionService, which call ClientService on that same worker thread. Results are
 * returned through Postables given to actionService.post. Both maps are guarded by this service's
 * monitor.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;

import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.interfaces.OnRequestFinishedCallback;
import eu.wellatia.sidip.context.interfaces.Postable;
import eu.wellatia.sidip.model.Course;
import eu.wellatia.sidip.model.CourseStation;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.callbacks.StationsCallback;
import eu.wellatia.sidip.model.requests.CourseRequest;
import eu.wellatia.sidip.model.requests.CoursesRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseService extends BaseService {

    /**
     * Course cache by id; shown code only adds or replaces entries.
     */
    private final Map<Long, Course> courses = new HashMap<>();
    /**
     * Stations by id, merged from every stations callback.
     */
    private final Map<Long, Station> stations = new HashMap<>();
    @Service
    private ClientService clientService;
    @Service
    private ActionService actionService;
    @Service
    private CallbackService callbackService;

    CourseService(Context context) {
        super(context);
    }

    @Override
    protected void doStart() throws Exception {
        // Every station batch is merged into the local map.
        StationsCallback stationsCallback = new StationsCallback() {
            @Override
            public void onCall(Map<Long, Station> stations) {
                onStations(stations);
            }

            @Override
            public boolean unregister() {
                return true;
            }
        };

        callbackService.register(stationsCallback);
    }

    /**
     * Later batches overwrite stations with the same id but never remove any. Courses cached
     * earlier keep the station references set when they were fetched.
     */
    private synchronized void onStations(Map<Long, Station> stations) {
        this.stations.putAll(stations);
    }

    /**
     * Null id reports onCourseError(null) at once. A cache hit calls onCourse synchronously on the
     * caller's thread while the lock is held, whereas a miss delivers later through a post. Two
     * concurrent misses for one id both fetch, and the later result replaces the earlier.
     */
    public synchronized void getCourse(Long idCourse, CourseCallback callback) {
        if (idCourse == null) {
            callback.onCourseError(null);
        } else {
            if (courses.containsKey(idCourse)) {
                callback.onCourse(courses.get(idCourse));
            } else {
                actionService.execute(new GetCourseExecutable(idCourse, callback));
            }
        }
    }

    /**
     * A null list reports onCoursesError(null) at once; otherwise the cache check happens on the
     * worker.
     */
    public synchronized void getCourses(List<Long> ids, CoursesCallback callback) {
        if (ids == null) {
            callback.onCoursesError(null);
        } else {
            actionService.execute(new GetCoursesExecutable(ids, callback));
        }
    }

    private class GetCoursesExecutable implements Executable {

        private CoursesCallback callback;
        private List<Long> ids;

        private GetCoursesExecutable(List<Long> ids, CoursesCallback callback) {
            this.ids = ids;
            this.callback = callback;
        }

        @Override
        public void onExecute() throws Exception {
            // Despite its name, collects the ids that are not cached and must be fetched. Example:
            // ids [1, 2, 3] with course 2 cached give toRemove [1, 3], leaving ids as [2].
            List<Long> toRemove = new ArrayList<>();

            synchronized (CourseService.this) {
                for (Long id : ids) {
                    if (!courses.containsKey(id)) {
                        toRemove.add(id);
                    }
                }
            }

            // Changes the caller's list, which must therefore be modifiable whenever any id is
            // uncached. Afterwards it holds only the ids that were cached.
            ids.removeAll(toRemove);

            if (toRemove.isEmpty()) {
                // When everything is cached, an empty list lets onCourses fill in cached courses
                // in ids order.
                onCourses(new ArrayList<Course>());
            } else {
                CoursesRequest request = new CoursesRequest(toRemove);
                request.setOnRequestFinishedCallback(new OnRequestFinishedCallback<List<Course>>() {
                    @Override
                    public void onRequestFailed(Exception exception) throws Exception {
                        // A failure reports every fetched id, and the cached courses are not
                        // delivered.
                        onError(toRemove);
                    }

                    @Override
                    public void onResponse(List<Course> response) throws Exception {
                        if (response == null) {
                            onError(toRemove);
                        } else {
                            onCourses(new ArrayList<>(response));
                        }
                    }
                });
                // Background and post are both false, so the fetch and this callback finish before
                // onExecute returns.
                clientService.request(request, false, false);
            }
        }

        private void onError(List<Long> failed) {
            // The error reports the ids that failed to fetch.
            actionService.post(new CoursesCallbackPostable(callback, failed.toArray(new Long[failed.size()])));
        }

        /**
         * The parameter shadows the cache field, so the field is reached through
         * CourseService.this. The result lists fetched courses first, in response order, followed
         * by cached ones; in the example this gives [1, 3, 2]. A requested id missing from the
         * response is silently left out.
         */
        private void onCourses(List<Course> courses) {
            synchronized (CourseService.this) {
                for (Course course : courses) {

                    if (course.getCourseStations() != null) {
                        for (CourseStation cs : course.getCourseStations()) {
                            // A station id absent from the station map sets the station to null.
                            cs.setStation(stations.get(cs.getIdStation()));
                        }
                    }

                    CourseService.this.courses.put(course.getId(), course);
                }

                for (Long id : ids) {
                    courses.add(CourseService.this.courses.get(id));
                }
            }

            // The list is never null, so the callback gets onCourses even when it is empty.
            actionService.post(new CoursesCallbackPostable(callback, courses));
        }
    }

    /**
     * Fetches one uncached course; a null response counts as a failure.
     */
    private class GetCourseExecutable implements Executable {

        private CourseCallback callback;
        private Long id;

        private GetCourseExecutable(Long id, CourseCallback callback) {
            this.id = id;
            this.callback = callback;
        }

        @Override
        public void onExecute() throws Exception {
            CourseRequest request = new CourseRequest(id);
            request.setOnRequestFinishedCallback(new OnRequestFinishedCallback<Course>() {
                @Override
                public void onRequestFailed(Exception exception) throws Exception {
                    onError();
                }

                @Override
                public void onResponse(Course response) throws Exception {
                    if (response == null) {
                        onError();
                    } else {
                        onCourse(response);
                    }
                }
            });
            // Background and post are both false, so the fetch and this callback complete inside
            // onExecute.
            clientService.request(request, false, false);
        }

        private void onError() {
            actionService.post(new CourseCallbackPostable(callback, id));
        }

        private void onCourse(Course course) {
            synchronized (CourseService.this) {
                List<CourseStation> courseStations = course.getCourseStations();

                if (courseStations != null) {
                    for (CourseStation courseStation : courseStations) {
                        // Stations not yet received are set to null.
                        courseStation.setStation(stations.get(courseStation.getIdStation()));
                    }
                }
                courses.put(course.getId(), course);
            }
            actionService.post(new CourseCallbackPostable(callback, course));
        }
    }

    /**
     * Which constructor was used decides the outcome: a non-null course means success, otherwise
     * the id is reported as an error.
     */
    private class CourseCallbackPostable implements Postable {

        private CourseCallback callback;
        private Course course;
        private Long id;

        private CourseCallbackPostable(CourseCallback callback, Long id) {
            this.callback = callback;
            this.id = id;
        }

        private CourseCallbackPostable(CourseCallback callback, Course course) {
            this.callback = callback;
            this.course = course;
        }

        @Override
        public void onPost() throws Exception {
            if (course != null) {
                this.callback.onCourse(course);
            } else {
                this.callback.onCourseError(id);
            }
        }
    }

    /**
     * A non-null courses list, even an empty one, means success; otherwise onCoursesError gets the
     * ids.
     */
    private class CoursesCallbackPostable implements Postable {

        private CoursesCallback callback;
        private List<Course> courses;
        private List<Long> ids;

        private CoursesCallbackPostable(CoursesCallback callback, List<Course> courses) {
            this.callback = callback;
            this.courses = courses;
        }

        private CoursesCallbackPostable(CoursesCallback callback, Long... ids) {
            this.callback = callback;
            this.ids = Arrays.asList(ids);
        }

        @Override
        public void onPost() throws Exception {
            if (this.courses != null) {
                this.callback.onCourses(courses);
            } else {
                this.callback.onCoursesError(ids);
            }
        }
    }

    public interface CourseCallback {
        void onCourse(Course course);

        /**
         * Receives null when getCourse was called with a null id.
         */
        void onCourseError(Long id);
    }

    public interface CoursesCallback {
        void onCourses(List<Course> courses);

        /**
         * Receives null for a null request list, or else the ids that were sent to the server.
         */
        void onCoursesError(List<Long> ids);
    }
}
