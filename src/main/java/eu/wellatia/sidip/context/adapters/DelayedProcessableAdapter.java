/*
 * DelayedProcessable with both delays zero, so ActionService.process neither sleeps before
 * onExecute nor delays onPost.
 */
package eu.wellatia.sidip.context.adapters;

import eu.wellatia.sidip.context.interfaces.DelayedProcessable;

public abstract class DelayedProcessableAdapter extends ProcessableAdapter implements DelayedProcessable {

	@Override
	public long getExecuteDelay() {
		return 0L;
	}

	@Override
	public long getPostDalay() {
		return 0L;
	}
}
