package eu.wellatia.sidip.views;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.Observable;
import androidx.databinding.ObservableField;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.Singleton;
import eu.wellatia.sidip.context.annotations.Bind;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;

/**
 * List row that shows either a Train or a Station; setting one clears the other, so at most one is
 * non-null after a change callback runs.
 */
public class SearchItemView extends RelativeLayout {

    @Bind(R.id.image_train_station)
    private ImageView imageTrainStation;

    @Bind(R.id.text_label)
    private TextView textLabel;

    @Bind(R.id.text_number)
    private TextView textNumber;


    private ObservableField<Train> trainProperty;
    private ObservableField<Station> stationProperty;

    public SearchItemView(Context context) {
        super(context);

        trainProperty = new ObservableField<>();
        stationProperty = new ObservableField<>();
    }

    public SearchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        trainProperty = new ObservableField<>();
        stationProperty = new ObservableField<>();
    }

    public SearchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        trainProperty = new ObservableField<>();
        stationProperty = new ObservableField<>();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Field injection is skipped in the layout editor, so the @Bind views stay null there; a
        // setter called in that mode would fail on them.
        if (!isInEditMode()) {
            ((Singleton) getContext().getApplicationContext()).bind(this, this);
        }

        // Callbacks are registered only after inflation, so a Train or Station set before
        // onFinishInflate does not update the views until it is set again.
        trainProperty.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int i) {
                // Setting null (including the clear done by onStationSet) changes nothing on
                // screen; the row keeps its last content.
                if (trainProperty.get() != null) {
                    onTrainSet();
                }
            }
        });

        stationProperty.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int i) {
                if (stationProperty.get() != null) {
                    onStationSet();
                }
            }
        });
    }

    /**
     * Determines whether this item is currently representing a Train properly.
     *
     * @return true if an instance is set
     */
    public boolean isTrain() {
        return trainProperty.get() != null;
    }

    /**
     * Determines whether this item is currently representing a Station properly.
     *
     * @return true if an instance is set
     */
    public boolean isStation() {
        return stationProperty.get() != null;
    }

    /**
     * Retrieves assigned Train instance.
     *
     * @return Train instance, null if unset or {@link #isTrain} is false
     */
    public Train getTrain() {
        return trainProperty.get();
    }

    /**
     * Assigns a Train instance to this item.
     *
     * @param train Train instance
     */
    public void setTrain(Train train) {
        trainProperty.set(train);
    }

    /**
     * Retrieves assigned Station instance.
     *
     * @return Station instance, null if unset or {@link #isStation} is false
     */
    public Station getStation() {
        return stationProperty.get();
    }

    /**
     * Assigns a Station instance to this item.
     *
     * @param station Station instance
     */
    public void setStation(Station station) {
        stationProperty.set(station);
    }

    /**
     * The number label is made visible here because onStationSet hides it.
     */
    private void onTrainSet() {
        // Clearing the station fires its callback, but the null check there skips onStationSet, so
        // the two setters never recurse into each other.
        stationProperty.set(null);

        Train train = trainProperty.get();
        Station stationFrom = train.getStationFrom();
        Station stationTo = train.getStationTo();

        // train image
        imageTrainStation.setImageResource(R.mipmap.ic_train_marker_36dp);

        // route text (with fancy symbols)
        String colorHex = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(getContext(), R.color.kd_color_red));

        // A missing end station becomes an empty string, so the arrow and bullet are still drawn.
        String hypertextRoute = String.format("%s <font color=%s>↴</font><br/><font color=%s>•</font> %s",
                stationFrom != null ? stationFrom.getName() : "",
                colorHex, colorHex,
                stationTo != null ? stationTo.getName() : ""
        );
        textLabel.setText(Html.fromHtml(hypertextRoute));

        // train number and/or name
        textNumber.setVisibility(VISIBLE);
        // A name that is null or "" falls back to the train number.
        textNumber.setText(TextUtils.isEmpty(train.getName()) ? train.getNumber() : train.getName());
    }

    private void onStationSet() {
        // Clearing the train fires its callback, but the null check there skips onTrainSet, so
        // this cannot loop back.
        trainProperty.set(null);

        Station station = stationProperty.get();

        // station image
        imageTrainStation.setImageResource(R.mipmap.ic_station_marker_36dp);

        // station name
        textLabel.setText(station.getName());

        // hide "number" label
        textNumber.setVisibility(INVISIBLE);
    }

}
