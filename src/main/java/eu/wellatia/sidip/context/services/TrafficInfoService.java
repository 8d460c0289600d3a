/*
 * Polls traffic information in a loop and broadcasts each sorted result through CallbackService.
 * doStart registers a TrainsCallback, and each train update it receives starts an
 * UpdateTrafficInfoExecutable on ActionService. That executable sends a TrafficInfoRequest every
 * INFOS_UPDATE milliseconds, skips requests while paused, and leaves the loop once stop is set.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;
import android.util.Log;

import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.interfaces.OnRequestFinishedCallback;
import eu.wellatia.sidip.model.TrafficInfo;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.callables.TrafficInfoCallable;
import eu.wellatia.sidip.model.callbacks.TrainsCallback;
import eu.wellatia.sidip.model.properties.Key;
import eu.wellatia.sidip.model.requests.TrafficInfoRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TrafficInfoService extends BaseService {

    @Service
    private ActionService actionService;

    @Service
    private CallbackService callbackService;

    @Service
    private ClientService clientService;

    @Service
    private PropertiesService propertiesService;

    /**
     * Set by doPause and cleared by doResume under the service lock; the polling loop reads it
     * through isPaused.
     */
    private boolean pause;

    /**
     * Cleared at start and set at stop; the loop checks it once per pass, so polling ends after
     * the current sleep.
     */
    private boolean stop;

    TrafficInfoService(Context context) {
        super(context);
    }

    @Override
    protected void doStart() throws Exception {
        stop = false;
        // Each train update starts one more polling executable.
        callbackService.register(new TrainsCallback() {
            @Override
            public boolean unregister() {
                return true;
            }
            @Override
            public void onCall(Map<Long, Train> trains) {
                actionService.execute(new UpdateTrafficInfoExecutable());
            }
        });
    }

    @Override
    protected synchronized void doPause() throws Exception {
        pause = true;
    }

    @Override
    protected synchronized void doResume() throws Exception {
        pause = false;
    }

    @Override
    protected synchronized void doStop() throws Exception {
        stop = true;
    }

    private void fireTrafficInfoCallable(final List<TrafficInfo> trafficInfos) {
        TrafficInfoCallable _callable = new TrafficInfoCallable(trafficInfos);
        callbackService.call(_callable);
    }

    /**
     * One callback instance is shared by every request this executable sends.
     */
    private class UpdateTrafficInfoExecutable implements  Executable {
        private final OnRequestFinishedCallback<List<TrafficInfo>> callback;

        private UpdateTrafficInfoExecutable() {
            this.callback = new OnRequestFinishedCallback<List<TrafficInfo>>() {
                @Override
                public void onRequestFailed(Exception e) throws Exception {

                }
                @Override
                public void onResponse(final List<TrafficInfo> response) throws Exception {
                    Collections.sort(response);
                    fireTrafficInfoCallable(response);
                }
            };
        }

        /**
         * Reads pause under the same lock that doPause and doResume take.
         */
        private boolean isPaused() {
            synchronized (TrafficInfoService.this) {
                return pause;
            }
        }

        @Override
        public void onExecute() throws Exception {
            // While paused, the loop keeps sleeping and checking instead of exiting, so it resumes
            // polling by itself.
            while (!stop) {
                if (!isPaused()) {
                    TrafficInfoRequest _request = new TrafficInfoRequest();
                    _request.setOnRequestFinishedCallback(this.callback);
                    clientService.request(_request, false, true);
                }
                try {
                    // The interval is read again on every pass, so a changed INFOS_UPDATE takes
                    // effect from the next sleep.
                    Thread.sleep(propertiesService.getLong(Key.INFOS_UPDATE));
                } catch (InterruptedException e) {
                    Log.d(TAG, "Koniec sleep");
                }
            }
        }
    }
}
