/*
 * Shows a list of traffic notices received through CallbackService, each with its creation time
 * and text, and shows a no-data label in place of the list when none arrived. onCreate binds the
 * adapter and registers a callback that replaces the whole list on each delivery, and onDestroy
 * unregisters it. setVisible slides and fades the root by the toolbar height. AnimationListener
 * switches visibility at the animation's start or end and forwards both events to an optional
 * AnimationCallback.
 */
package eu.wellatia.sidip.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Bind;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.annotations.SystemService;
import eu.wellatia.sidip.context.interfaces.AnimationCallback;
import eu.wellatia.sidip.context.services.CallbackService;
import eu.wellatia.sidip.model.TrafficInfo;
import eu.wellatia.sidip.model.callbacks.TrafficInfoCallback;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TrafficInfoController extends Controller {
    @Service
    private CallbackService callbackService;

    @SystemService(Context.LAYOUT_INFLATER_SERVICE)
    private LayoutInflater layoutInflater;

    @Bind(R.id.label_info_no_data)
    private TextView labelInfoNoData;

    @Bind(R.id.list_results)
    private ListView layoutList;

    private InfoListAdapter adapter;

    private TrafficInfoCallback trafficInfoCallback;

    private AnimationCallback callback;

    public TrafficInfoController(Context context, View root) {
        super(context, root);
    }

    @Override
    public void onCreate() {
        // Created before registration, since the callback writes straight into the adapter.
        adapter = new InfoListAdapter();
        layoutList.setAdapter(adapter);

        trafficInfoCallback = new TrafficInfoCallback() {
            @Override
            public void onCall(List<TrafficInfo> trafficInfoList) {
                // Each delivery replaces the shown list rather than adding to it.
                adapter.update(trafficInfoList);
            }
        };
        callbackService.register(trafficInfoCallback);
    }

    @Override
    public void onDestroy() {
        callbackService.unregister(trafficInfoCallback);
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
        // Nothing happens if the root already has the requested state. During a hide the root is
        // still VISIBLE, so a repeated hide is ignored until that animation ends.
        if ((root.getVisibility() == View.VISIBLE) == visible) {
            return;
        }

        // When shown, the root moves down by the toolbar height minus 1 dp; when hidden, it moves
        // up by the toolbar height plus 1 dp. With 112 px and 2 px per dp, that gives 110 and
        // -114.
        float translationY = (visible ? 1 : -1) * getResources().getDimension(R.dimen.toolbar_height);
        translationY -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, getResources().getDisplayMetrics());

        ViewPropertyAnimator animator = root.animate()
                .setDuration(400)
                .translationY(translationY)
                .alpha(visible ? 1.0F : 0.0F);

        animator.setListener(new AnimationListener(visible));
        animator.start();
    }

    private class InfoListAdapter extends BaseAdapter {
        private final List<TrafficInfo> items = new ArrayList<>();

        /**
         * Prints the creation date on one line and hours and minutes on the next, using the quoted
         * newline literal.
         */
        private final DateTimeFormatter formatter =
                DateTimeFormat.forPattern("yyyy-MM-dd'\n'HH:mm");

        public void update(List<TrafficInfo> items) {
            this.items.clear();
            this.items.addAll(items);

            // The label and the list are kept mutually exclusive: exactly one of them is visible
            // after each update.
            if (this.items.isEmpty()) {
                labelInfoNoData.setVisibility(View.VISIBLE);
                layoutList.setVisibility(View.GONE);
            } else {
                labelInfoNoData.setVisibility(View.GONE);
                layoutList.setVisibility(View.VISIBLE);
            }

            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            labelInfoNoData.setVisibility(View.VISIBLE);
            layoutList.setVisibility(View.GONE);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TrafficInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not identify a notice across updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.layout_info_item, parent, false);
            }

            // A recycled row is rebound in full, because both text fields are overwritten below.
            TrafficInfo info = getItem(position);

            TextView textTime = (TextView) convertView.findViewById(R.id.text_time);

            TextView textInfo = (TextView) convertView.findViewById(R.id.text_info);

            textTime.setText(formatter.print(info.getCreated()));
            textInfo.setText(info.getInfo());

            return convertView;
        }
    }

    private class AnimationListener extends AnimatorListenerAdapter {
        private boolean visible;

        private AnimationListener(boolean visible) {
            this.visible = visible;
        }

        /**
         * Showing sets the root VISIBLE before any movement begins; unlike the search panel,
         * hiding here leaves the soft keyboard alone.
         */
        @Override
        public void onAnimationStart(Animator animation) {
            if (visible) {
                root.setVisibility(View.VISIBLE);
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
