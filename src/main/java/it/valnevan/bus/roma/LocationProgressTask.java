/*
 * Base AsyncTask whose pre, post and cancel hooks manage an optional indeterminate progress dialog
 * around a subclass's doInBackground. When showProgress is true, the dialog appears in
 * onPreExecute. Backing out of it cancels the task, which then dismisses the dialog and, because
 * finishOnCancel starts true, finishes the activity. After a normal run, onPostExecute dismisses
 * the dialog and passes any exception a subclass stored to the activity's showError.
 */
package it.valnevan.bus.roma;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * Base for tasks that may show a progress dialog. Cancelling the dialog cancels the task, and a
 * cancelled task finishes the activity by default.
 */
public abstract class LocationProgressTask<T, U, V> extends AsyncTask<T, U, V> {

    /**
     * Package-level so subclasses can use them; exception is set on the background thread and read
     * in onPostExecute on the UI thread.
     */
    Handler handler;
    Exception exception;
    Context context;
    LocationActivity activity;
    /**
     * Created only in onPreExecute when showProgress is true and null otherwise, so every use
     * checks shouldShowProgress first.
     */
    private ProgressDialog progressDialog;
    private boolean finishOnCancel = true;
    private boolean showProgress;

    /**
     * context must be able to host a dialog when showProgress is true, since it is passed to
     * ProgressDialog.show.
     */
    public LocationProgressTask(Context context, LocationActivity activity, Handler handler, TaskCallback callback, boolean showProgress) {
        this.context = context;
        this.activity = activity;
        this.showProgress = showProgress;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (shouldShowProgress()) {
            this.progressDialog = ProgressDialog.show(context, "",
                    context.getString(R.string.getting_data_from_server), true, true);
            // Outside touches are ignored, but back still cancels the dialog, which cancels the
            // task with interruption.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(dialog -> cancel(true));
        }
    }

    @Override
    protected void onCancelled() {
        // After cancel, this runs on the UI thread instead of onPostExecute, so the dialog must be
        // dismissed here as well.
        super.onCancelled();
        // The dismiss is skipped while the activity is finishing.
        if (shouldShowProgress() && progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        // With the default true, backing out of the dialog both stops the work and closes the
        // screen.
        if (finishOnCancel && activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onPostExecute(final V result) {
        if (shouldShowProgress() && progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        // exception is never set here; when a subclass sets it, the error is reported after the
        // dialog is gone.
        if (exception != null) {
            activity.showError(exception);
        }
    }

    private boolean shouldShowProgress() {
        return showProgress;
    }
}
