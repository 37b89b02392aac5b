/*
 * Activity base that turns task failures into blocking alert dialogs and handles toolbar Up
 * navigation. showError picks a message resource by exception type and showMessageRes resolves it
 * to text. showAlert then builds a non-cancelable dialog whose OK button can also finish the
 * activity.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;

public class AlertActivity extends ToolbarActivity {



	/**
	 * Checks run in order, so an exception matches the first type it extends. Unknown types and
	 * timeouts share the generic failure text. Every branch passes finish=true, so dismissing the
	 * alert closes the activity.
	 */
	protected void showError(Exception e) {
		 if (e instanceof it.valnevan.bus.roma.f.errors.ConnectionException) {
			 showMessageRes(R.string.error_alert_wrong_bus, true);
		 } else if(e instanceof it.valnevan.bus.roma.f.errors.ResponseParseException){
			 showMessageRes(R.string.error_alert_wrong_stop, true);
		 } else if(e instanceof it.valnevan.bus.roma.f.errors.TimeoutException) {
			 showMessageRes(R.string.error_alert_failure, true);
		 } else if(e instanceof it.valnevan.bus.roma.f.errors.ServerException) {
			 showMessageRes(R.string.error_service_not_available, true);
		 } else if(e instanceof it.valnevan.bus.roma.f.errors.RouteServiceException) {
			 showMessageRes(R.string.error_alert_service_connection, true);
		 } else {
			 showMessageRes(R.string.error_alert_failure, true);
		 }
	}

    protected void showMessageRes(int message_resource, boolean finish) {
    	showAlert(getString(message_resource), finish);
    }

    protected void showAlert(String text, boolean finish) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setMessage(text)
		         .setCancelable(false)
		         .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                     dialog.dismiss();
                     if (finish) {
                         finish();
                     }
                 });
		  AlertDialog alert = builder.create();
		  // The alert is built either way but only shown while the activity is not finishing.
		  if (!isFinishing()) {
			  alert.show();
		  }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	            // Restarts the task with the search activity as its root instead of just going
	            // back one screen.
	            Intent upIntent = Intent.makeRestartActivityTask(
	                    new Intent(this, AutobusRomaApplication.searchActivityClass).getComponent());
				startActivity(upIntent);
				return true;
        }
        return super.onOptionsItemSelected(item);
	}

}
