/*
 * No-op Processable, so a subclass overrides only onExecute or onPost, whichever it needs.
 */
package eu.wellatia.sidip.context.adapters;

import eu.wellatia.sidip.context.interfaces.Processable;

public abstract class ProcessableAdapter implements Processable {

	@Override
	public void onExecute() throws Exception {
	}

	@Override
	public void onPost() throws Exception {
	}
}
