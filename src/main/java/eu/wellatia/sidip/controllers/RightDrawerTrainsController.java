/*
 * Shows a spinner of trains in a right-hand drawer and, for the chosen train, its model, its
 * attributes and its list of course stops. Each train update rebuilds the spinner list and selects
 * the same train again by id. Search and marker callbacks select a train by equality. Picking a
 * train shows a loading layout and asks ModelService and CourseService for data through one shared
 * DataCallback. The requested set blocks repeat requests for a position until that callback's
 * observable reports a change. Course rows are built in UpdateCoursesProcessable.onExecute and
 * attached in onPost, both through ActionService.
 */
package eu.wellatia.sidip.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.Observable;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.adapters.OnItemSelectedAdapter;
import eu.wellatia.sidip.context.annotations.Bind;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.annotations.SystemService;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.context.interfaces.Processable;
import eu.wellatia.sidip.context.services.ActionService;
import eu.wellatia.sidip.context.services.CallbackService;
import eu.wellatia.sidip.context.services.CourseService;
import eu.wellatia.sidip.context.services.ModelService;
import eu.wellatia.sidip.context.services.TrainService;
import eu.wellatia.sidip.model.Course;
import eu.wellatia.sidip.model.CourseStation;
import eu.wellatia.sidip.model.Model;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.callbacks.MarkerCallback;
import eu.wellatia.sidip.model.callbacks.SearchCallback;
import eu.wellatia.sidip.model.callbacks.TrainsCallback;
import eu.wellatia.sidip.model.observables.ModelCourseReadyObservable;
import eu.wellatia.sidip.model.tools.Drawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The three callbacks registered in onCreate stay registered with CallbackService until onDestroy
 * removes them, so the two must be called as a pair.
 */
public class RightDrawerTrainsController extends Controller {

    @Service
    private TrainService trainService;

    @Service
    private ModelService modelService;

    @Service
    private CourseService courseService;

    @Service
    private CallbackService callbackService;

    @Service
    private ActionService actionService;

    @SystemService(Context.LAYOUT_INFLATER_SERVICE)
    private LayoutInflater layoutInflater;

    @Bind(R.id.label_trains_courses_no_data)
    private TextView labelTrainsCoursesNoData;

    @Bind(R.id.spinner_trains)
    private Spinner spinnerTrains;

    @Bind(R.id.image_disabled)
    private ImageView imageDisabled;

    @Bind(R.id.image_air_conditioned)
    private ImageView imageAirConditioned;

    @Bind(R.id.image_with_toilet)
    private ImageView imageWithToilet;

    @Bind(R.id.image_model)
    private ImageView imageModel;

    @Bind(R.id.text_available)
    private TextView textAvailable;

    @Bind(R.id.text_speed)
    private TextView textSpeed;

    @Bind(R.id.text_model)
    private TextView textModel;

    @Bind(R.id.text_progress)
    private TextView textProgress;

    @Bind(R.id.layout_course)
    private LinearLayout layoutCourse;

    @Bind(R.id.layout_model_course_loading)
    private LinearLayout layoutModelCourseLoading;

    @Bind(R.id.layout_model)
    private LinearLayout layoutModel;

    private SpinnerAdapter spinnerAdapter;

    private TrainsCallback trainsCallback;

    private SearchCallback searchCallback;

    private MarkerCallback markerCallback;

    /**
     * Caches decoded model images by model id, so selecting a train with a known model again skips
     * the Base64 decode. Entries are never removed while the controller lives.
     */
    private final Map<Long, Drawable> drawables = new HashMap<>();

    /**
     * Holds spinner positions whose model and course requests are still pending. It is locked on
     * the set itself, not on the controller.
     */
    private final Set<Integer> requested = new HashSet<>();

    public RightDrawerTrainsController(Context context, View view) {
        super(context, view);
    }

    @Override
    public void onCreate() {
        // The adapter is created before trainsCallback is registered, because that callback writes
        // into it.
        spinnerAdapter = new SpinnerAdapter();
        spinnerTrains.setAdapter(spinnerAdapter);
        spinnerTrains.setOnItemSelectedListener(new OnItemSelectedAdapter() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSelected(position);
            }
        });
        trainsCallback = new TrainsCallback() {

            @Override
            public CallbackExecution execution() {
                return CallbackExecution.POST;
            }

            @Override
            public void onCall(Map<Long, Train> trains) {

                // Any train update hides the no-data label, even one that carries an empty map.
                labelTrainsCoursesNoData.setVisibility(View.GONE);

                // Locks the same monitor as the synchronized onSearch, so the adapter list is not
                // rebuilt while onSearch looks up an index. The trains argument is not used; the
                // list is read from trainService.
                synchronized (RightDrawerTrainsController.this) {
                    spinnerAdapter.update(trainService.getTrains());
                }
            }
        };
        callbackService.register(trainsCallback);
        searchCallback = new SearchCallback() {

            @Override
            public void onCall(Source source, Object object) {
                // A search hit and a marker tap on a train are handled the same way. Any other
                // source is ignored.
                if (source.equals(Source.TRAIN)) {
                    onSearch((Train) object);
                }
            }
        };
        callbackService.register(searchCallback);
        markerCallback = new MarkerCallback() {

            @Override
            public void onCall(Source source, Object object) {
                if (source.equals(Source.TRAIN)) {
                    onSearch((Train) object);
                }
            }
        };
        callbackService.register(markerCallback);
    }

    @Override
    public void onDestroy() {
        callbackService.unregister(trainsCallback);
        callbackService.unregister(searchCallback);
        callbackService.unregister(markerCallback);
    }

    /**
     * indexOf relies on Train.equals and returns -1 for a train that is not listed, which leaves
     * the selection unchanged. Setting a new position fires the spinner listener, which leads to
     * onSelected.
     */
    private synchronized void onSearch(Train train) {

        int position = spinnerAdapter.items.indexOf(train);
        if (position != -1) {
            spinnerTrains.setSelection(position);
        }
    }

    /**
     * Returns true only when the position was not already pending. This limits onUpdated to one
     * pair of service requests per position at a time.
     */
    private boolean addRequested(Integer position) {

        synchronized (requested) {
            return requested.add(position);
        }
    }

    private void removeRequested(Integer position) {

        synchronized (requested) {
            requested.remove(position);
        }
    }

    /**
     * If a request for this position is still pending, onUpdated sends nothing new. The loading
     * layout then stays until that earlier DataCallback's observable clears it.
     */
    private void onSelected(Integer position) {

        layoutModel.setVisibility(View.GONE);
        layoutCourse.setVisibility(View.GONE);
        layoutModelCourseLoading.setVisibility(View.VISIBLE);
        onUpdated(position);
    }

    private void onUpdated(Integer position) {

        // Pending requests are keyed by list index, not by train id. A pending request for index 2
        // therefore blocks a new one for whichever train now sits at index 2.
        if (addRequested(position)) {

            Train item = spinnerAdapter.getItem(position);
            DataCallback dataCallback = new DataCallback(position);
            // Both services get the same callback object, so its observable receives both the
            // model result and the course result.
            modelService.getModel(item.getIdModel(), dataCallback);
            courseService.getCourse(item.getIdCourse(), dataCallback);
        }
    }

    /**
     * For example, the first call for model id 7 decodes its image and stores it. Later calls for
     * id 7 return the stored Drawable.
     */
    private Drawable getDrawable(Model model) {

        if (!drawables.containsKey(model.getId())) {
            drawables.put(model.getId(), Drawables.decodeBase64(getResources(), model.getImage()));
        }
        return drawables.get(model.getId());
    }

    private void onUpdateModel(Model model) {

        // A missing model or a model without an image falls back to the placeholder icon. A
        // missing name falls back to the no-data text.
        if (model != null && model.getImage() != null) {
            imageModel.setImageDrawable(getDrawable(model));
        } else {
            imageModel.setImageResource(R.drawable.ic_model_missing);
        }

        if (model != null && model.getName() != null) {
            textModel.setText(model.getName());
        } else {
            textModel.setText(R.string.no_data);
        }
    }

    private void onUpdateTrain(Train train) {

        Integer available = train.getAvailable();
        Integer capacity = train.getCapacity();
        // The text is set only when both counts exist. For example, available 12 and capacity 40
        // give "12 / 40".
        if (available != null && capacity != null) {
            textAvailable.setText(String.format(Locale.getDefault(), "%d / %d", available, capacity));
        }
        Integer speed = train.getSpeed();
        if (speed == null) {
            textSpeed.setText(R.string.no_data);
        } else {
            textSpeed.setText(String.format(Locale.getDefault(), "%d km/h", speed));
        }
        Integer progress = train.getProgress();
        if (progress == null) {
            textProgress.setText(R.string.no_data);
        } else {
            // The doubled percent sign prints a literal one, so progress 75 shows as "75 %".
            textProgress.setText(String.format(Locale.getDefault(), "%d %%", progress));
        }
        imageDisabled.setVisibility(train.isForDisabled() ? View.VISIBLE : View.GONE);
        imageAirConditioned.setVisibility(train.isAirConditioned() ? View.VISIBLE : View.GONE);
        imageWithToilet.setVisibility(train.isWithToilet() ? View.VISIBLE : View.GONE);
    }

    private class SpinnerAdapter extends ArrayAdapter<Train> {

        private final List<Train> items = new ArrayList<>();

        private SpinnerAdapter() {
            super(RightDrawerTrainsController.this.getContext(), R.layout.layout_train_spinner_item);
            setDropDownViewResource(R.layout.layout_train_spinner_dropdown_item);
        }

        /**
         * Reads the selected train's id before the list is cleared, then finds the same id in the
         * new list. On a match it selects that index and calls onUpdated directly, which refreshes
         * the details without showing the loading layout.
         */
        private void update(List<Train> trains) {

            Long id = null;
            if (spinnerTrains.getSelectedItem() != null) {
                id = ((Train) spinnerTrains.getSelectedItem()).getId();
            }
            items.clear();
            items.addAll(trains);
            notifyDataSetChanged();
            if (id != null) {
                for (int i = 0; i < trains.size(); i++) {
                    if (trains.get(i).getId().equals(id)) {
                        spinnerTrains.setSelection(i);
                        onUpdated(i);
                        break;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Train getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions, so they change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {

            if (view == null) {
                view = layoutInflater.inflate(R.layout.layout_train_spinner_dropdown_item, parent, false);
            }
            // The dropdown draws the arrow and bullet in red. The closed spinner view passes the
            // background color instead.
            return onView(position, view, R.color.kd_color_red);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                view = layoutInflater.inflate(R.layout.layout_train_spinner_item, parent, false);
            }
            return onView(position, view, R.color.kd_color_background);
        }

        private View onView(int position, View view, int color) {

            Train train = getItem(position);
            Station stationFrom = train.getStationFrom();
            Station stationTo = train.getStationTo();

            // The mask drops the alpha byte, so a color of 0xFFE53935 becomes "#E53935" for use in
            // the HTML font tag.
            String code = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(getContext(), color));
            // Builds two lines: the origin name followed by a down-right arrow, then a bullet
            // followed by the destination name. A missing station shows as an empty name. The
            // number line shows the train's name, or its number when the name is empty.
            String text = String.format("%s <font color=%s>\u21b4</font><br/><font color=%s>\u2022</font> %s",
                    stationFrom != null ? stationFrom.getName() : "", code, code,
                    stationTo != null ? stationTo.getName() : "");
            ((TextView) view.findViewById(R.id.text_label)).setText(Html.fromHtml(text));
            ((TextView) view.findViewById(R.id.text_number)).setText(TextUtils.isEmpty(train.getName()) ? train.getNumber() : train.getName());
            return view;
        }
    }

    /**
     * One instance is made per request pair. It remembers the position whose pending mark it must
     * clear.
     */
    private class DataCallback implements ModelService.ModelCallback, CourseService.CourseCallback {

        private final ModelCourseReadyObservable observable = new ModelCourseReadyObservable();

        private Integer position;

        private DataCallback(Integer position) {

            this.position = position;
            observable.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {

                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    // On any change the observable reports, clears this position's pending mark
                    // and swaps the loading layout for the model and course layouts.
                    removeRequested(DataCallback.this.position);
                    layoutModel.setVisibility(View.VISIBLE);
                    layoutCourse.setVisibility(View.VISIBLE);
                    layoutModelCourseLoading.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onModel(Model model) {

            // Results are checked against the train selected now, because the selection may have
            // changed while the request was running. Results for another model are dropped, but
            // the model is still marked ready.
            Train train = (Train) spinnerTrains.getSelectedItem();
            if (train != null && train.getIdModel().equals(model.getId())) {
                onUpdateModel(model);
                onUpdateTrain(train);
            }
            observable.setModelReady();
        }

        @Override
        public void onModelError(Long id) {

            // On a model error, the train's own fields are still shown. The model placeholder is
            // used only when the failed id is the selected train's model.
            Train train = (Train) spinnerTrains.getSelectedItem();
            if (train != null) {
                onUpdateTrain(train);
                if (id != null && train.getIdModel().equals(id)) {
                    onUpdateModel(null);
                }
            }
            observable.setModelReady();
        }

        @Override
        public void onCourse(Course course) {

            Train train = (Train) spinnerTrains.getSelectedItem();
            if (train != null && train.getIdCourse().equals(course.getId())) {
                // The row views are built by ActionService through the processable rather than
                // here.
                actionService.process(new UpdateCoursesProcessable(train, course));
            }
            observable.setCourseReady();
        }

        @Override
        public void onCourseError(Long id) {

            Train train = (Train) spinnerTrains.getSelectedItem();
            if (train != null && train.getIdCourse().equals(id)) {
                // The no-argument processable has no stops, so it produces the single no-data row.
                actionService.process(new UpdateCoursesProcessable());
            }
            observable.setCourseReady();
        }
    }

    private class UpdateCoursesProcessable implements Processable {

        private final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");

        /**
         * The delay is kept as a time of day counted from midnight. For example, a 75-minute delay
         * becomes 01:15 and is shown as "+01:15". Because LocalTime wraps, delays of a day or more
         * wrap around.
         */
        private LocalTime delay = LocalTime.MIDNIGHT;

        private Station stationCurrent;

        private final List<CourseStation> courseStations = new ArrayList<>();

        private final List<RelativeLayout> layouts = new ArrayList<>();

        private UpdateCoursesProcessable() {
            // noop
        }

        private UpdateCoursesProcessable(Train train, Course course) {

            delay = delay.plusMinutes(train.getDelay());
            stationCurrent = train.getStationCurrent();
            courseStations.addAll(course.getCourseStations());
        }

        @Override
        public void onExecute() throws Exception {

            if (!courseStations.isEmpty()) {

                String code = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(getContext(), R.color.kd_color_red));
                // Stops count as past, drawn in red, up to and including the current station, and
                // later stops are grey. For stops A, B, C with current station B, A and B are red
                // and C is grey. If there is no current station, every stop is red.
                boolean past = true;
                for (CourseStation courseStation : courseStations) {

                    // Inflating against layoutCourse without attaching it gives each row the
                    // correct LayoutParams. onPost then reuses those params when it adds the row.
                    RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.layout_course_item, layoutCourse, false);
                    Station station = courseStation.getStation();
                    TextView textLabel = layout.findViewById(R.id.text_label);
                    TextView textDeparture = layout.findViewById(R.id.text_departure);
                    textLabel.setText(station != null ? station.getName() : "");
                    if (past) {
                        textLabel.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_circle_red_24dp, 0, 0, 0);
                        StringBuilder stringBuilder = new StringBuilder(formatter.print(courseStation.getDeparture()));
                        // A zero delay equals MIDNIGHT, so the red "+HH:mm" suffix and the clock
                        // icon appear only for a real delay.
                        if (!delay.equals(LocalTime.MIDNIGHT)) {
                            stringBuilder.append(String.format("<br/><font color=%s>+", code));
                            stringBuilder.append(formatter.print(delay));
                            stringBuilder.append("</font>");
                            textDeparture.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_access_time_red_24dp, 0, 0, 0);
                        }
                        textDeparture.setText(Html.fromHtml(stringBuilder.toString()));
                    } else {
                        textLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.kd_color_gray_light));
                        textLabel.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_dot_red_24dp, 0, 0, 0);
                        textDeparture.setTextColor(ContextCompat.getColor(getContext(), R.color.kd_color_gray_light));
                        textDeparture.setText(formatter.print(courseStation.getDeparture()));
                        textDeparture.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_access_time_light_gray_24dp, 0, 0, 0);
                    }
                    if (past && stationCurrent != null) {
                        past = !stationCurrent.equals(station);
                    }
                    layouts.add(layout);
                }
            } else {

                // An empty course produces one centered no-data row with its departure field
                // hidden.
                RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.layout_course_item, layoutCourse, false);
                layout.findViewById(R.id.text_departure).setVisibility(View.GONE);
                TextView textLabel = (TextView) layout.findViewById(R.id.text_label);
                textLabel.setText(R.string.no_data);
                textLabel.setGravity(Gravity.CENTER);
                layouts.add(layout);
            }
        }

        @Override
        public void onPost() throws Exception {

            // Removes the previous train's rows before adding the new ones, so selecting trains
            // one after another does not pile up stops.
            layoutCourse.removeAllViews();
            for (RelativeLayout layout : layouts) {
                layoutCourse.addView(layout, layout.getLayoutParams());
            }
        }
    }
}
