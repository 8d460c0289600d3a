/*
 * Drives the map's bottom info bar, which shows details of either a selected train or a selected
 * station. Marker taps arrive through markerCallback and fresh train data through trainsCallback;
 * both are registered with the callback service in onCreate and removed in onDestroy. Each
 * selection change goes through setTrain or setStation, then onTrainSet or onStationSet, which
 * clear the other selection, switch the two layouts and fill them using the filters stored in the
 * properties service. The play flag keeps the map centred on the selected train on every update,
 * and swiping the bar away clears the selection.
 */
package eu.wellatia.sidip.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Bind;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.services.ActionService;
import eu.wellatia.sidip.context.services.CallbackService;
import eu.wellatia.sidip.context.services.MapService;
import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.context.services.TrainService;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.callbacks.MarkerCallback;
import eu.wellatia.sidip.model.callbacks.TrainsCallback;
import eu.wellatia.sidip.model.properties.Key;
import eu.wellatia.sidip.model.tools.SwipeDismissTouchListener;
import eu.wellatia.sidip.model.tools.Toggles;
import eu.wellatia.sidip.views.MultiToggleButton;

import java.util.Map;

public class BarController extends Controller {

    /**
     * Service and view fields are never assigned in this class, yet onCreate dereferences them, so
     * they must be populated before it runs.
     */
    @Service
    private ActionService actionService;

    @Service
    private CallbackService callbackService;

    @Service
    private MapService mapService;

    @Service
    private PropertiesService propertiesService;

    @Service
    private TrainService trainService;

    @Bind(R.id.layout_train)
    private RelativeLayout layoutTrain;

    @Bind(R.id.image_alarm)
    private ImageView imageAlarm;

    @Bind(R.id.text_stations)
    private TextView textStations;

    @Bind(R.id.image_center_train)
    private ImageView imageCenterTrain;

    @Bind(R.id.image_direction)
    private ImageView imageDirection;

    @Bind(R.id.layout_station)
    private RelativeLayout layoutStation;

    @Bind(R.id.toggle_station)
    private MultiToggleButton toggleStation;

    @Bind(R.id.text_station)
    private TextView textStation;

    @Bind(R.id.image_center_station)
    private ImageView imageCenterStation;

    @Bind(R.id.image_play)
    private ImageView imagePlay;

    /**
     * Current selection; the set handlers null one of train and station when the other is chosen,
     * so only one layout is filled.
     */
    private Train train;

    private Station station;

    /**
     * Alarm state is only mirrored in the icon, and the alarm button starts hidden.
     */
    private boolean hasAlarm = false;

    /**
     * Follow mode: while true, each train update recentres the map on the selected train.
     */
    private boolean play;

    private MarkerCallback markerCallback;

    private TrainsCallback trainsCallback;

    public BarController(Context context, View root) {
        super(context, root);
    }

    @Override
    public void onCreate() {
        // A station tap stops follow mode but a train tap does not, so following carries over when
        // another train is tapped.
        markerCallback = new MarkerCallback() {
            @Override
            public void onCall(final Source source, final Object object) {
                switch (source) {
                    case STATION: {
                        Station station = (Station) object;
                        onStop();
                        // Passing the new id keeps the marker selected when the same station is
                        // tapped again; only a different, previously held station is deselected.
                        onDeselectMarker(Source.STATION, station.getId());
                        onDeselectMarker(Source.TRAIN);
                        setStation(station);
                        onStationSet();
                        break;
                    }
                    case TRAIN: {
                        Train train = (Train) object;
                        onDeselectMarker(Source.TRAIN, train.getId());
                        onDeselectMarker(Source.STATION);
                        setTrain(train);
                        onTrainSet();
                        break;
                    }
                }
            }
        };
        callbackService.register(markerCallback);
        // Swaps the held train for the fresh object with the same id, so position and direction
        // stay current; if the id is missing from the map, get yields null and onTrainUpdated
        // hides the train layout.
        trainsCallback = new TrainsCallback() {
            @Override
            public void onCall(final Map<Long, Train> trains) {
                if (train != null) {
                    setTrain(trains.get(train.getId()));
                    onTrainUpdated();
                }
            }
        };
        callbackService.register(trainsCallback);
        imageAlarm.setVisibility(View.GONE);
        imageAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonAlarm();
            }
        });
        imageCenterTrain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonCenter();
            }
        });
        imagePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPlay();
            }
        });
        imageCenterStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonCenter();
            }
        });
        // Every change of the station toggle is persisted through SaveExecutable, which reads the
        // held station when it runs.
        toggleStation.setOnCheckedChangeListener(new MultiToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MultiToggleButton button, MultiToggleButton.Checked checked) {
                actionService.execute(new SaveExecutable());
            }
        });
        // Swiping the bar away goes through setVisible(false), so it also clears the selection and
        // deselects the map markers.
        SwipeDismissTouchListener.DismissCallbackAdapter callback =
                new SwipeDismissTouchListener.DismissCallbackAdapter() {
                    @Override
                    public void onDismiss() {
                        setVisible(false);
                    }
                };
        SwipeDismissTouchListener touch = new SwipeDismissTouchListener(root);
        touch.setDismissCallback(callback);
        root.setOnTouchListener(touch);
    }

    @Override
    public void onDestroy() {
        // Both callbacks are removed so the callback service stops calling into this controller
        // and its views.
        callbackService.unregister(markerCallback);
        callbackService.unregister(trainsCallback);
    }
    
    private void onDeselectMarker(final Source source) {
        onDeselectMarker(source, null);
    }

    /**
     * Deselects the marker of the held train or station unless its id equals id; a null id always
     * deselects it. E.g. holding train 5, id 5 leaves it selected while id 7 deselects 5. Does
     * nothing when nothing of that source is held.
     */
    private void onDeselectMarker(final Source source, final Long id) {
        switch (source) {
            case TRAIN: {
                if (train == null) {
                    break;
                }
                if (id == null) {
                    mapService.onDeselectMarker(Source.TRAIN, train.getId());
                }
                else if (!train.getId().equals(id)) {
                    mapService.onDeselectMarker(Source.TRAIN, train.getId());
                }
                break;
            }
            case STATION: {
                if (station == null) {
                    break;
                }
                if (id == null) {
                    mapService.onDeselectMarker(Source.STATION, station.getId());
                }
                else if (!station.getId().equals(id)) {
                    mapService.onDeselectMarker(Source.STATION, station.getId());
                }
                break;
            }
        }
    }

    @Override
    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // Returns early when the root is already in the requested state, so repeated calls neither
        // restart the fade nor repeat the teardown.
        if ((root.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        if (visible) {
            // Shown only when something is selected; the root becomes visible at animation start
            // while alpha fades to 1 over 400 ms.
            if (train != null || station != null) {
                ViewPropertyAnimator animator = root.animate().setDuration(400).alpha(1);
                animator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        root.setVisibility(View.VISIBLE);
                    }
                });
                animator.start();
            }
        }
        else {
            // Hiding ends follow mode, deselects both markers and drops the selection; INVISIBLE
            // keeps the bar's layout space.
            onStop();
            onDeselectMarker(Source.TRAIN);
            onDeselectMarker(Source.STATION);
            setTrain(null);
            setStation(null);
            root.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Centres on whichever of train and station is held; if both were set, the station call comes
     * last.
     */
    private void onButtonCenter() {
        if (train != null) {
            mapService.onCenter(train.getPosition());
        }
        if (station != null) {
            mapService.onCenter(station.getPosition());
        }
    }

    private void onButtonAlarm() {
        // XOR with true flips the flag, switching the icon between red and dark gray.
        hasAlarm ^= true;
        imageAlarm.setImageResource(hasAlarm ? R.mipmap.ic_track_changes_red_24dp : R.mipmap.ic_track_changes_dark_gray_24dp);
    }

    private void onButtonPlay() {
        if (isPlaying()) {
            onStop();
        }
        else {
            onPlay();
        }
    }

    private boolean isPlaying() {
        return play;
    }

    /**
     * Recentres at once so following starts from the train's current position.
     */
    private void onPlay() {
        play = true;
        imagePlay.setImageResource(R.mipmap.ic_stop_red_24dp);
        onButtonCenter();
    }

    private void onStop() {
        play = false;
        imagePlay.setImageResource(R.mipmap.ic_play_arrow_red_24dp);
    }

    public void setTrain(Train train) {
        this.train = train;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    /**
     * Clearing the station first makes the nested onStationSet a no-op (its station is null and
     * train is not), which ends the mutual recursion; the monitor is reentrant, so the nested
     * synchronized call does not block. With neither selection held, the train layout and the
     * whole bar are hidden.
     */
    private synchronized void onTrainSet() {
        if (train != null) {
            setStation(null);
            onStationSet();
            layoutTrain.setVisibility(View.VISIBLE);
            layoutStation.setVisibility(View.GONE);
            onTrainUpdated();
            setVisible(true);
        }
        else if (station == null) {
            layoutTrain.setVisibility(View.GONE);
            setVisible(false);
        }
    }

    private synchronized void onTrainUpdated() {
        if (train == null) {
            layoutTrain.setVisibility(View.GONE);
            return;
        }
        // Filter flags default to 0 when unset; a train that Toggles.visible rejects is dropped
        // from the selection and the views are left unchanged.
        final Integer filterFlags = propertiesService
                .getInteger(Key.FILTER_FLAGS, 0);
        final Map<Long, MultiToggleButton.Checked> linksChecks = Toggles
                .parse(propertiesService.getString(Key.LINKS_CHECKS));
        if (!Toggles.visible(filterFlags, linksChecks, train)) {
            setTrain(null);
            return;
        }
        // A known heading shows an arrow rotated to it, otherwise a dot.
        Float direction = train.getDirection();
        if (direction != null) {
            imageDirection.setImageResource(R.mipmap.ic_navigation_red_24dp);
            imageDirection.setRotation(direction);
        }
        else {
            imageDirection.setImageResource(R.mipmap.ic_dot_red_24dp);
        }
        Station stationFrom = train.getStationFrom();
        Station stationTo = train.getStationTo();
        String text = TextUtils.isEmpty(train.getName()) ?
                train.getNumber() : train.getName();
        // Masking off alpha gives a six-digit HTML colour, e.g. 0xFF112233 becomes "#112233".
        String token = String.format("#%06X",
                0xFFFFFF & ContextCompat.getColor(getContext(),
                        R.color.kd_color_red));
        // Three lines: coloured train name (or number when the name is empty), origin followed by
        // a coloured arrow, and a coloured bullet before the destination; a missing station prints
        // as empty.
        text = String.format(
                "<font color=%s>%s</font><br/>%s <font color=%s>↴</font>" +
                        "<br/><font color=%s>•</font> %s", token, text,
                        stationFrom != null ? stationFrom.getName() : "", token, token,
                        stationTo != null ? stationTo.getName() : "");
        textStations.setText(Html.fromHtml(text));
        // In follow mode each update recentres the map on the train.
        if (isPlaying()) {
            onButtonCenter();
        }
    }

    /**
     * Mirrors onTrainSet: clearing the train first makes the nested onTrainSet return without
     * changes.
     */
    private synchronized void onStationSet() {
        if (station != null) {
            setTrain(null);
            onTrainSet();
            layoutStation.setVisibility(View.VISIBLE);
            layoutTrain.setVisibility(View.GONE);
            onStationUpdated();
            setVisible(true);
        }
        else if (train == null) {
            layoutStation.setVisibility(View.GONE);
            setVisible(false);
        }
    }

    private synchronized void onStationUpdated() {
        // Needs a non-null station, which onStationSet guarantees. A station absent from the
        // stations checks is dropped; otherwise the toggle shows its stored link state, or NO when
        // none is stored.
        final Map<Long, MultiToggleButton.Checked> stationChecks = Toggles
                .parse(propertiesService.getString(Key.STATIONS_CHECKS));
        final Map<Long, MultiToggleButton.Checked> linksChecks = Toggles
                .parse(propertiesService.getString(Key.LINKS_CHECKS));
        final Long id = station.getId();
        if (!stationChecks.containsKey(id)) {
            setStation(null);
            return;
        }
        textStation.setText(station.getName());
        MultiToggleButton.Checked checked = linksChecks.containsKey(id) ?
                linksChecks.get(id) : MultiToggleButton.Checked.NO;
        toggleStation.setChecked(checked);
    }
    
    /**
     * Read-modify-write of the links checks property, done under the controller's monitor so it
     * cannot interleave with the synchronized update methods; station must be set when it runs.
     */
    private class SaveExecutable implements Executable {
        @Override
        public void onExecute() throws Exception {
            synchronized (BarController.this) {
                String linksChecks = Toggles.formatUpdate(propertiesService
                        .getString(Key.LINKS_CHECKS), station.getId(), toggleStation);
                propertiesService.update(Key.LINKS_CHECKS, linksChecks);
            }
        }
    }
}
