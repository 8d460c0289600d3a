/*
 * Service holding an insertion-ordered map of Alarm objects keyed by Long and a CallbackService
 * field marked with @Service; doStop and onTrains share the instance lock.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;

import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.model.Alarm;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.callbacks.TrainsCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AlarmService extends BaseService {

	private final Map<Long, Alarm> alarms;
	private TrainsCallback trainsCallback;

	@Service
	private CallbackService callbackService;

	AlarmService(Context context) {
		super(context);

		// LinkedHashMap keeps iteration in the order alarms were first put.
		alarms = new LinkedHashMap<>();
	}

	@Override
	protected void doStart() throws Exception {

	}

	@Override
	protected synchronized void doStop() throws Exception {

	}

	private synchronized void onTrains(Map<Long, Train> trains) {

	}
}
