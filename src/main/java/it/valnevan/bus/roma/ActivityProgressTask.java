/*
 * Base for background tasks run from an AlertActivity that can show a cancelable, indeterminate
 * progress dialog while working. Pressing back on the dialog cancels the task. Cancellation
 * dismisses the dialog and finishes the activity. On normal completion the dialog is dismissed,
 * and if the subclass stored a failure in exception during doInBackground, the activity shows the
 * matching error alert.
 */
package it.valnevan.bus.roma;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

public abstract class ActivityProgressTask<T, U, V> extends AsyncTask<T, U, V> {
	private ProgressDialog progressDialog;
	private boolean showProgress;
	private AlertActivity activity;
	Context context;
	/**
	 * Set by subclasses when background work fails, then read on the UI thread in onPostExecute.
	 */
	public Exception exception;
	private Handler handler;
	private TaskCallback callback;
	/**
	 * Private and never reassigned, so every cancellation finishes the activity.
	 */
	private boolean finishOnCancel = true;

	public ActivityProgressTask(Context context, AlertActivity activity,
			Handler handler, TaskCallback taskCallback,
			boolean showProgress) {
		this.context = context;
		this.activity = activity;
		this.showProgress = showProgress;
		this.handler = handler;
		this.callback = taskCallback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (shouldShowProgress()) {
			progressDialog = ProgressDialog.show(context, "", context
					.getString(R.string.getting_data_from_server), true, true);
			progressDialog.setCanceledOnTouchOutside(false);
			// cancel(true) interrupts the worker, so completion goes to onCancelled instead of
			// onPostExecute.
			progressDialog
					.setOnCancelListener(dialog -> cancel(true));
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (shouldShowProgress() && progressDialog.isShowing()
				&& !activity.isFinishing()) {
			progressDialog.dismiss();
		}
		if (finishOnCancel) {
			if (activity != null) {
				activity.finish();
			}
		}
	}

	
	@Override
	protected void onPostExecute(V result) {
		if (shouldShowProgress() && progressDialog.isShowing()
				&& !activity.isFinishing()) {
			progressDialog.dismiss();
		}

		if (exception != null) {
			activity.showError(exception);
		}
	}

	private boolean shouldShowProgress() {
		return showProgress;
	}
}
