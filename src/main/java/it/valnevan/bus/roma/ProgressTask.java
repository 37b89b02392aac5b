/*
 * Base for background tasks tied to a BaseActivity, optionally showing a cancelable progress
 * dialog with a custom or default message. Call setMessageRes before execute, because the text is
 * read in onPreExecute; an empty message falls back to the default string. Cancelling the dialog
 * cancels the task, which dismisses it and finishes the activity unless setFinishOnCancel(false)
 * was called. After completion, a failure stored in exception is shown through the activity's
 * exception dialog.
 */
package it.valnevan.bus.roma;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

public abstract class ProgressTask<T, U, V> extends AsyncTask<T, U, V> {
	private ProgressDialog progressDialog;
	String message;
	private boolean showProgress;
	BaseActivity callback;
	Context context;
	public Exception exception;
	Handler handler;
	TaskCallback taskCallback;
	/**
	 * Defaults to true, so cancelling closes the calling activity unless a subclass turns it off.
	 */
	boolean finishOnCancel = true;

	public ProgressTask(Context context, BaseActivity activity,
			Handler handler, TaskCallback taskCallback,
			boolean showProgress) {
		this.context = context;
		this.callback = activity;
		this.showProgress = showProgress;
		this.handler = handler;
		this.taskCallback = taskCallback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (shouldShowProgress()) {
			String msg = TextUtils.isEmpty(message) ? context
					.getString(R.string.getting_data_from_server) : message;
			progressDialog = ProgressDialog.show(context, "", msg,
					true, true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog
					.setOnCancelListener(dialog -> cancel(true));
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (shouldShowProgress() && progressDialog.isShowing()
				&& !callback.isFinishing()) {
			progressDialog.dismiss();
		}
		if (finishOnCancel) {
			if (callback != null) {
				callback.finish();
			}
		}
	}

	protected void setFinishOnCancel(boolean finishOnCancel) {
		this.finishOnCancel = finishOnCancel;
	}

	
	@Override
	protected void onPostExecute(V result) {
		super.onPostExecute(result);
		if (shouldShowProgress() && progressDialog.isShowing()
				&& !callback.isFinishing()) {
			progressDialog.dismiss();
		}
		if (exception != null) {
			callback.showExceptionDialog(exception);
		}
	}

	private boolean shouldShowProgress() {
		return showProgress;
	}

	private void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Resolves the string immediately through context, which the constructor has already set.
	 */
	void setMessageRes(int resource) {
		setMessage(this.context.getString(resource));
	}
}
