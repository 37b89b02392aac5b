/*
 * The background step stores any exception in the error field and returns a null result.
 * deliverResult then chooses between onError and onResult from that field alone, so a null result
 * with no error still goes to onResult.
 */
package it.valnevan.bus.roma;

import android.os.AsyncTask;

import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.service.BusStopService;
import it.valnevan.bus.roma.service.StopRoutes;
import it.valnevan.bus.roma.f.errors.RouteServiceException;

/**
 * Fetches the routes of one line in the background. Any failure is kept and handed to the listener
 * on the main thread.
 */
public class StopDetailsTask extends AsyncTask {

    private TaskCallback listener;
    private Exception error;
    private String query;

    public StopDetailsTask(TaskCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchSafely((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((StopRoutes) o);
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Only the first id is used and kept in query; an empty array throws
     * ArrayIndexOutOfBoundsException, which fetchSafely records as the error.
     */
    public StopRoutes fetchLineRoutes(String... lineIds) throws RouteServiceException {
        query = lineIds[0];
        return BusStopService.getInstance().getLineRoutes(ApiSession.getToken(), query, ApiSession.getLanguage());
    }

    /**
     * Catches every exception, so the task itself never fails; the result is null whenever error
     * is set.
     */
    protected StopRoutes fetchSafely(String... lineIds) {
        StopRoutes result = null;
        try {
            result = fetchLineRoutes(lineIds);
        } catch (Exception e) {
            error = e;
        }
        return result;
    }

    protected void deliverResult(StopRoutes result) {
        // Without a listener the outcome is simply dropped.
        if (listener == null)
            return;
        if (error != null)
            listener.onError(error);
        else
            listener.onResult(result);
    }

    private StopDetailsTask() {}
}
