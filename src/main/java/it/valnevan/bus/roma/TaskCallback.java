/*
 * Callbacks a task reports to: completion, a result object, or a failure.
 */
package it.valnevan.bus.roma;

public interface TaskCallback {
	public void onComplete();

	public void onResult(Object result);

	public void onError(Exception e);

}
