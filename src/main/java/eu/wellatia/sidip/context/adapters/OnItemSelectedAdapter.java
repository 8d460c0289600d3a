/*
 * No-op AdapterView.OnItemSelectedListener, so a subclass overrides just the selection hook or the
 * nothing-selected hook it needs.
 */
package eu.wellatia.sidip.context.adapters;

import android.view.View;
import android.widget.AdapterView;

public abstract class OnItemSelectedAdapter implements AdapterView.OnItemSelectedListener {

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
}
