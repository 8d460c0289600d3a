/*
 * Result callback with one hook for a response of type T and one for a failure, both allowed to
 * throw.
 */
package eu.wellatia.sidip.context.interfaces;

public interface OnRequestFinishedCallback<T> {

	void onResponse(T response) throws Exception;
	void onRequestFailed(Exception exception) throws Exception;
}
