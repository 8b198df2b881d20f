/*
 * Shows a long toast announcing a bandwidth value, using an AsyncTask whose background step only
 * stores the first integer argument and whose post-execute step, on the UI thread, builds and
 * shows the message. The new toast replaces any toast the activity is already showing, and the
 * activity's shared toast field tracks the current one.
 */
package com.seldevan.hls.playersimulator;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Locale;

class BandwidthToastTask extends AsyncTask<Integer, Void, Void> {

	final HlsClientActivity activity;
	
	int bandwidth = 0;
	
	BandwidthToastTask(HlsClientActivity activity) {
		this.activity = activity;
	}
	
	protected Void storeBandwidth(Integer...params) {
		bandwidth = params[0];
		return null;
	}
	
	protected void showBandwidthToast(Void result) {
		// Zero or negative values show no toast.
		if (bandwidth > 0) {
			// Formats with grouping separators in the US locale, then swaps commas for dots, so
			// 1500000 becomes "1,500,000" and then "1.500.000".
			String formatedBandwidth = String.format(Locale.US , "%,d", bandwidth).replace(',','.');
			StringBuffer toastMsg = new StringBuffer(activity.getString(R.string.bandwidth_switch_to)).append(activity.getString(R.string.bandwidth_attribute_part_1)).append(formatedBandwidth).append(activity.getString(R.string.bandwidth_attribute_part_2));
			
			Toast newToast = Toast.makeText(activity, toastMsg.toString(), Toast.LENGTH_LONG);
			// Cancelling the previous toast first leaves only the newest bandwidth toast on
			// screen.
			if (activity.toast != null) {
				activity.toast.cancel();
			}
			newToast.show();
			activity.toast = newToast;
			
		}
	}
	
	@Override
	protected Void doInBackground(Integer... params) {	return storeBandwidth(params); }

	@Override
	protected void onPostExecute(Void result) { showBandwidthToast(result); }
	
}
