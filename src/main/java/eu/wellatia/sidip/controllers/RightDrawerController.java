/*
 * Switches the right drawer between its trains panel and its stations panel, each run by a child
 * controller bound to its layout. Search and marker events both call setSource, which shows the
 * stations panel for STATION and the trains panel for any other source while hiding the other, and
 * isSource reports whether the panel for a source is showing. onDestroy unregisters both callbacks
 * and then destroys the two child controllers.
 */
package eu.wellatia.sidip.controllers;

import android.content.Context;
import android.view.View;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Bind;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.services.CallbackService;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.callbacks.MarkerCallback;
import eu.wellatia.sidip.model.callbacks.SearchCallback;

/**
 * Controller responsible for handling right drawer view.
 */
public class RightDrawerController extends Controller {

    @Service
    private CallbackService callbackService;
    @Bind(value = R.id.layout_right_drawer_trains, controller = true)
    private RightDrawerTrainsController rightDrawerTrainsController;
    @Bind(value = R.id.layout_right_drawer_stations, controller = true)
    private RightDrawerStationsController rightDrawerStationsController;

    /**
     * Both registrations are kept so onDestroy can unregister the same instances.
     */
    private MarkerCallback markerCallback;
    private SearchCallback searchCallback;

    public RightDrawerController(Context context, View view) {
        super(context, view);
    }

    @Override
    public void onCreate() {
        SearchCallback searchRegistration = new SearchCallback() {

            @Override
            public void onCall(Source source, Object search) {
                setSource(source);
            }

        };
        callbackService.register(searchCallback = searchRegistration);

        MarkerCallback markerRegistration = new MarkerCallback() {

            @Override
            public void onCall(Source source, Object marker) {
                setSource(source);
            }

        };
        callbackService.register(markerCallback = markerRegistration);
    }

    @Override
    public void onDestroy() {
        callbackService.unregister(searchCallback);
        callbackService.unregister(markerCallback);
        rightDrawerTrainsController.onDestroy();
        rightDrawerStationsController.onDestroy();
    }

    /**
     * Any source other than STATION maps to the trains panel; a null source makes the switch throw
     * NullPointerException.
     */
    public boolean isSource(Source source) {
        switch (source) {
            case STATION:
                return rightDrawerStationsController.isVisible();
            default:
                return rightDrawerTrainsController.isVisible();
        }
    }

    /**
     * Exactly one panel is visible after each call, so a STATION event followed by a train event
     * leaves only the trains panel shown.
     */
    public void setSource(Source source) {
        switch (source) {
            case STATION:
                rightDrawerTrainsController.setVisible(false);
                rightDrawerStationsController.setVisible(true);
                break;
            default:
                rightDrawerTrainsController.setVisible(true);
                rightDrawerStationsController.setVisible(false);
                break;
        }
    }

}
