/*
 * Drives a search panel: the query typed in editQuery is lowercased with its diacritics removed,
 * matched against trains and stations, and the combined results fill a list. Tapping a row
 * publishes a SearchCallable through CallbackService and hides the panel. onCreate wires the
 * listeners and registers a trains callback that reruns the current search when train data
 * changes, and onDestroy must unregister that same callback. Showing and hiding slide the root
 * view by the toolbar height while fading it, with AnimationListener switching its visibility at
 * the animation edges and forwarding start and end to an optional AnimationCallback.
 */
package eu.wellatia.sidip.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Bind;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.annotations.SystemService;
import eu.wellatia.sidip.context.interfaces.AnimationCallback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.context.services.CallbackService;
import eu.wellatia.sidip.context.services.StationService;
import eu.wellatia.sidip.context.services.TrainService;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.callables.SearchCallable;
import eu.wellatia.sidip.model.callbacks.TrainsCallback;
import eu.wellatia.sidip.model.tools.Strings;
import eu.wellatia.sidip.views.SearchItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchController extends Controller {
    @Service
    private CallbackService callbackService;

    @Service
    private TrainService trainService;

    @Service
    private StationService stationService;

    @SystemService(Context.INPUT_METHOD_SERVICE)
    private InputMethodManager inputManager;

    @SystemService(Context.LAYOUT_INFLATER_SERVICE)
    private LayoutInflater layoutInflater;

    @Bind(R.id.edit_query)
    private EditText editQuery;

    @Bind(R.id.list_results)
    private ListView layoutList;

    @Bind(R.id.button_clear)
    private ImageView buttonClear;

    @Bind(R.id.button_search)
    private ImageView buttonSearch;

    private SearchListAdapter adapter;

    private TrainsCallback trainsCallback;

    private AnimationCallback callback;

    public SearchController(Context context, View view) {
        super(context, view);
    }

    @Override
    public void onCreate() {
        // The adapter must exist before any listener or the trains callback can fire, because each
        // of them reads or updates it.
        adapter = new SearchListAdapter();
        layoutList.setAdapter(adapter);

        editQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs the query; returning false for other
                // actions leaves them to the text field's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onButtonSearchClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClearClick();
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonSearchClick();
            }
        });

        // Kept in a field so onDestroy can unregister the same instance that was registered here.
        trainsCallback = new TrainsCallback() {
            @Override
            public CallbackExecution execution() {
                return CallbackExecution.POST;
            }

            @Override
            public void onCall(Map<Long, Train> trainMap) {
                // The delivered train map is ignored; the search is rerun against the services
                // instead.
                onTrainsUpdated();
            }
        };
        callbackService.register(trainsCallback);
    }

    @Override
    public void onDestroy() {
        callbackService.unregister(trainsCallback);
    }

    /**
     * Empties the query, dismisses the keyboard and empties the adapter, which also sets the
     * result list to GONE.
     */
    private void onButtonClearClick() {
        editQuery.setText(null);
        editQuery.clearFocus();
        inputManager.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);
        adapter.clear();
    }

    private void onButtonSearchClick() {
        editQuery.clearFocus();
        inputManager.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);

        // Trains come first in the list, then stations; an empty query is still passed to both
        // services.
        String query = Strings.undiacritic(editQuery.getText().toString()).toLowerCase();
        List<Object> list = new ArrayList<>();
        list.addAll(trainService.getTrains(query));
        list.addAll(stationService.getStations(query));
        adapter.update(list);
    }

    /**
     * Refreshes results only while a search is showing something: with an empty query or an empty
     * result list, a data change is ignored. A search that found nothing is therefore not rerun
     * when trains change.
     */
    private void onTrainsUpdated() {
        if (TextUtils.isEmpty(editQuery.getText())) {
            return;
        }

        if (adapter.getCount() == 0) {
            return;
        }

        String query = Strings.undiacritic(editQuery.getText().toString()).toLowerCase();
        List<Object> list = new ArrayList<>();
        list.addAll(trainService.getTrains(query));
        list.addAll(stationService.getStations(query));
        adapter.update(list);
    }

    public void setAnimationCallback(AnimationCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // Returns when the root already matches the request. A hiding root stays VISIBLE until its
        // animation ends, so a second hide during that time is ignored.
        if ((root.getVisibility() == View.VISIBLE) == visible) {
            return;
        }

        // A shown panel moves down and a hidden one moves up by the toolbar height, both shifted 1
        // dp higher. If toolbar_height were 112 px and 1 dp were 2 px, visible gives 110 and
        // hidden gives -114.
        float translationY = (visible ? 1 : -1) * getResources().getDimension(R.dimen.toolbar_height);
        translationY -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, getResources().getDisplayMetrics());

        ViewPropertyAnimator animator = root.animate()
                .setDuration(400)
                .translationY(translationY)
                .alpha(visible ? 1.0F : 0.0F);

        // A new listener per call carries the target state, because root visibility is only
        // changed inside the animation callbacks.
        animator.setListener(new AnimationListener(visible));
        animator.start();
    }

    /**
     * Holds a mixed list of Train and Station objects and also serves as the click listener for
     * every row.
     */
    private class SearchListAdapter extends BaseAdapter implements View.OnClickListener {
        private final List<Object> items = new ArrayList<>();

        public void update(List<Object> items) {
            this.items.clear();
            this.items.addAll(items);

            // An empty result leaves the list's visibility as it was; only clear() sets it to
            // GONE.
            if (!this.items.isEmpty()) {
                layoutList.setVisibility(View.VISIBLE);
            }

            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            layoutList.setVisibility(View.GONE);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not identify an item across updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The click listener is attached once at inflation and stays with the view when it is
            // recycled. The cast below requires the layout's root to be a SearchItemView.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.layout_search_item, parent, false);
                convertView.setOnClickListener(this);
            }

            SearchItemView itemView = (SearchItemView) convertView;
            Object object = getItem(position);

            // An object of any other type leaves the row showing whatever the recycled view last
            // held.
            if (object instanceof Train) {
                itemView.setTrain((Train) object);
            } else if (object instanceof Station) {
                itemView.setStation((Station) object);
            }

            return itemView;
        }

        @Override
        public void onClick(View v) {
            SearchItemView itemView = (SearchItemView) v;
            // Reads the item back from the row view rather than from the list, so the published
            // object is the one the row displays.
            if (itemView.isTrain()) {
                callbackService.call(new SearchCallable(Source.TRAIN, itemView.getTrain()));
            } else if (itemView.isStation()) {
                callbackService.call(new SearchCallable(Source.STATION, itemView.getStation()));
            }

            // Every tap on a row hides the panel, even if the row held neither a train nor a
            // station.
            setVisible(false);
        }
    }

    private class AnimationListener extends AnimatorListenerAdapter {
        private boolean visible;

        private AnimationListener(boolean visible) {
            this.visible = visible;
        }

        /**
         * Showing makes the root visible before the slide starts; hiding dismisses the keyboard as
         * the slide begins.
         */
        @Override
        public void onAnimationStart(Animator animation) {
            if (visible) {
                root.setVisibility(View.VISIBLE);
            } else {
                inputManager.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);
            }

            if (callback != null) {
                callback.onAnimationStart();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // INVISIBLE rather than GONE, so the root keeps its layout space while hidden.
            if (!visible) {
                root.setVisibility(View.INVISIBLE);
            }

            if (callback != null) {
                callback.onAnimationEnd();
            }
        }
    }
}
